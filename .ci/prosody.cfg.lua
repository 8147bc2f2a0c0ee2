-- Prosody for the XMPP transport tests: loopback only, accounts made by in-band registration,
-- plain authentication without TLS (Smack 3.2.1), nothing kept on disk.
pidfile = "/run/prosody/prosody.pid"
interfaces = { "127.0.0.1" }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "posix" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "memory"
log = { info = "/var/log/prosody/ci.log" }
certificates = "/etc/prosody/certs"
VirtualHost "localhost"
