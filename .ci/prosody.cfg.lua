-- Prosody for the XMPP transport tests: loopback only, the tests' accounts registered by .ci/brokers
-- (prosodyctl register), in-band registration open to XmppMediator.createUser, plain authentication
-- without TLS (Smack 3.2.1); only the accounts are kept on disk, so that the running server sees them.
pidfile = "/run/prosody/prosody.pid"
interfaces = { "127.0.0.1" }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "posix" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
default_storage = "memory"
storage = { accounts = "internal" }
log = { info = "/var/log/prosody/ci.log" }
certificates = "/etc/prosody/certs"
VirtualHost "localhost"
