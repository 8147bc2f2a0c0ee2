package example.hello;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.apikey.ApiKeyValidator;

import java.util.List;

/**
 * The example application's API key provider (API_KEY_PROVIDER=example.hello.ApiKeys): the valid
 * keys come from the descriptor's parameters.
 */
@PresenceService
@Resident
public class ApiKeys<R> extends SuperPresence<R> implements ApiKeyValidator {

    public List<String> keys;

    @Override
    public boolean isValid(@P(name = "apiKey") String apiKey) {
        return keys != null && keys.contains(apiKey);
    }
}
