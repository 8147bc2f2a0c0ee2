package example.hello;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Activate;
import com.syravio.brillien.kernel.annotations.Indispensable;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.streamline.annotation.P;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The example application's flow: an order whose items are written through the Store data source in
 * the flow's transaction, committed when the flow closes and rolled back when it fails. Messages
 * naming the flow's ID go to the method named by their subject.
 */
@PresenceService
@Indispensable
public class Order<R> extends SuperFlow<Presence, R> {

    /** Places an order of one item; the flow ends with the call, and fails when count is below one. */
    @Activate
    public String place(@P(name = "item") String item, @P(name = "count") int count) throws BrillienException {
        add(item);
        if (count < 1)
            throw new BrillienException("The count must be positive.");
        return getFlowID();
    }

    /** Opens an order for a minute: the flow is suspended until further items and close arrive. */
    @Activate(timeout = 60000)
    public String open(@P(name = "item") String item) throws BrillienException {
        add(item);
        suspend();
        return getFlowID();
    }

    public String add(@P(name = "item") String item) throws BrillienException {
        try (PreparedStatement insert = getConnection("Store", false).prepareStatement("INSERT INTO orders (flow, item) VALUES (?, ?)")) {
            insert.setString(1, getFlowID());
            insert.setString(2, item);
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new BrillienException(e);
        }
        return item;
    }

    public String close() throws BrillienException {
        terminate();
        return "Closed";
    }
}
