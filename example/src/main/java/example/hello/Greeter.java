package example.hello;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.apikey.Revealed;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.annotations.sso.Authenticator;
import com.syravio.brillien.kernel.annotations.sso.Role;
import com.syravio.streamline.annotation.P;

/**
 * The example application's presence. Its greeting comes from the descriptor's parameters.
 * greet is open to every caller; with sign-in on, welcome needs the role "staff" and an API key.
 */
@PresenceService
@Resident
public class Greeter<R> extends SuperPresence<R> {

    public String greeting;

    @Revealed
    @Authenticator
    public String greet(@P(name = "name") String name) {
        return greeting + ", " + name + "!";
    }

    @Role("staff")
    public String welcome(@P(name = "name") String name) {
        return "Welcome, " + name + "!";
    }
}
