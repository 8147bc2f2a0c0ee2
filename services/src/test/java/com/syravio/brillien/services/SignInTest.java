/*
 * Starts an in-memory LDAP directory where ann belongs to group staff and bob to group guests,
 * then starts the server with single sign-on handled by LdapPresence against that directory. The
 * tests must run in their declared order. Test 3 sets the static BrillienContext.API_KEY_PROVIDER
 * and redeploys the example, so every later call needs a key, and tests 1 and 2 rely on that
 * switch not having happened yet. The helpers call, signIn and welcome go through the server's
 * client, while jsonRpc posts over HTTP with HttpEndpointsTest's request helpers.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.structures.collections.InnerMap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sign-in through LdapPresence against an in-memory directory, first without an API key provider,
 * then with the example's API keys (the example redeployed once API_KEY_PROVIDER names them).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        // Every entry added below must sit under this base DN, and SSO_PARAMETERS names the same
        // baseDN.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free loopback port, which is read back with getListenPort
        // when the SSO URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Parents are added before their children: the root first, then the people and groups
        // units, then the entries inside them.
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // Each user's password is the name plus "-secret", so ann's is "ann-secret", as signIn is
        // later called.
        for (String user : new String[]{"ann", "bob"})
            directory.add("dn: uid=" + user + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + user,
                    "cn: " + user, "sn: " + user, "userPassword: " + user + "-secret");
        // Only ann is in staff and only bob in guests; test 2 expects bob to sign in but be
        // refused welcome, so welcome hinges on this membership.
        directory.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff", "member: uid=ann,ou=people,dc=example,dc=com");
        directory.add("dn: cn=guests,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: guests", "member: uid=bob,ou=people,dc=example,dc=com");
        // The listener must be running before Server.start, because the port in the SSO URL is
        // only known and reachable once listening has begun.
        directory.startListening();
        // userDN with {0} and the baseDN line up with the entries above, e.g. ann as
        // uid=ann,ou=people,dc=example,dc=com. The groups sit under ou=groups, and their member
        // values hold that same full DN, which matches roleFilter (member={0}).
        Server.start("SSO_ACTIVATED=true",
                "SSO_PROVIDER=com.syravio.brillien.services.sso.ldap.LdapPresence",
                "SSO_PARAMETERS={\"url\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\",\"baseDN\":\"dc=example,dc=com\",\"userDN\":\"uid={0},ou=people\","
                        + "\"roleBase\":\"ou=groups\",\"roleFilter\":\"(member={0})\",\"roleAttribute\":\"cn\"}");
    }

    @AfterAll
    static void stop() {
        // true also closes connections that are still open, not just the listener.
        directory.shutDown(true);
    }

    /**
     * Sends one GET to the given presence and function and waits for the answer, with 5000 as the
     * timeout. session is null for calls made before sign-in, and apiKey may be null to test
     * refusal.
     */
    static BrillienCommunication call(Session session, String apiKey, String presence, String function, Map<String, Object> parameters) throws BrillienException {
        BrillienCommunication request = Server.client.prepareNewCommunication(session, Server.client.mediatorEntity(), null, null, presence, null, function, Communication.TYPE_GET, parameters);
        request.setApiKey(apiKey);
        return Server.client.sendCommunication(5000, request);
    }

    static Session signIn(String user, String password) throws BrillienException {
        // The password travels as the "principal" parameter. The call itself always carries
        // "example-key", so sign-in keeps working after test 3 turns API keys on.
        return call(null, "example-key", "LdapPresence", "authenticate", new InnerMap<String, Object>("username", user, "principal", password)).acquireResponse(Session.class);
    }

    static String welcome(Session session, String apiKey) throws BrillienException {
        // Always asks for name Ann, so a served call always answers "Welcome, Ann!".
        return call(session, apiKey, "Greeter", "welcome", new InnerMap<String, Object>("name", "Ann")).acquireResponse(String.class);
    }

    static String jsonRpc(String sessionId, String method, String params) throws Exception {
        // With a session the id is sent as the sessionId query parameter; with null the plain
        // /jsonrpc path is used.
        return HttpEndpointsTest.post("/jsonrpc" + (sessionId == null ? "" : "?sessionId=" + sessionId), HttpEndpointsTest.rpc(method, params)).body();
    }

    @Test
    @Order(1)
    void withoutApiKeyProviderOpenMethodsAndSignedInCallsWorkOverJsonRpc() throws Exception {
        // greet answers without any session.
        assertTrue(jsonRpc(null, "greet", "{\"name\":\"Ann\"}").contains("\"result\":\"Hello, Ann!\""));
        // Pulls the session's id out of the result object: (?s) lets .* cross line breaks, and
        // [^}]* keeps the match inside the result. If nothing matches, replaceAll returns the
        // whole body, and the next assertion fails with that body as its message.
        String session = jsonRpc(null, "authenticate", "{\"username\":\"ann\",\"principal\":\"ann-secret\"}").replaceAll("(?s).*\"result\":\\{[^}]*\"id\":\"([^\"]+)\".*", "$1");
        assertTrue(jsonRpc(session, "welcome", "{\"name\":\"Ann\"}").contains("\"result\":\"Welcome, Ann!\""), session);
        // The same call with no session must come back as an error envelope.
        assertTrue(jsonRpc(null, "welcome", "{\"name\":\"Ann\"}").contains("\"error\""));
    }

    @Test
    @Order(2)
    void userWithTheRoleIsServedAndOthersAreRefused() throws Exception {
        // ann, a member of staff, is served.
        assertEquals("Welcome, Ann!", welcome(signIn("ann", "ann-secret"), "example-key"));
        // A wrong password fails at sign-in itself.
        assertThrows(BrillienException.class, () -> signIn("ann", "wrong"));
        // bob signs in, but welcome refuses him.
        assertThrows(BrillienException.class, () -> welcome(signIn("bob", "bob-secret"), "example-key"));
        // welcome with no session is refused even with a valid key.
        assertThrows(BrillienException.class, () -> welcome(null, "example-key"));
    }

    @Test
    @Order(3)
    void callsNeedAValidApiKeyUnlessRevealed() throws Exception {
        // Signs in while keys are still off; this session is reused once keys are enforced.
        Session ann = signIn("ann", "ann-secret");
        // A static setting read by the server; it names a class inside the example jar.
        BrillienContext.API_KEY_PROVIDER = "example.hello.ApiKeys";
        // Pauses just over a second before the jar is written again, the same pause StartTest
        // takes before its redeploy.
        Thread.sleep(1100);
        // Written under the name hello.jar, so it replaces the example that is already deployed.
        Server.deploy(Path.of(System.getProperty("example.jar")), "hello.jar");
        // Polls until the redeploy has taken effect: while a call without a key is still served it
        // returns false, and it returns true once that call is refused and the same call with
        // "example-key" is welcomed.
        Server.waitFor(() -> {
            try {
                welcome(ann, null);
                return false;
            } catch (BrillienException refused) {
                return "Welcome, Ann!".equals(welcome(ann, "example-key"));
            }
        });
        // Both a missing key and an unknown key are refused.
        assertThrows(BrillienException.class, () -> welcome(ann, null));
        assertThrows(BrillienException.class, () -> welcome(ann, "wrong-key"));
        // greet still answers with no key and no session, the "revealed" case in the test name.
        assertTrue(jsonRpc(null, "greet", "{\"name\":\"Ann\"}").contains("\"result\":\"Hello, Ann!\""));
    }
}
