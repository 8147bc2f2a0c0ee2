package example.hello;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.streamline.annotation.P;

/**
 * The example application's presence. Its greeting comes from the descriptor's parameters.
 */
@PresenceService
@Resident
public class Greeter<R> extends SuperPresence<R> {

    public String greeting;

    public String greet(@P(name = "name") String name) {
        return greeting + ", " + name + "!";
    }
}
