package example.hello;

import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;

/**
 * The example application's database, configured by the descriptor's parameters.
 */
@PresenceService
@Resident
public class Store<R> extends DataSource<R> {
}
