package com.syravio.brillien.core.component.db;

import com.syravio.brillien.core.component.AbstractPresenceManager;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;

/**
 * Class owner of the DataSource presences. Liaison picks it by its simple name for every service
 * presence that is a DataSource.
 */
@PresenceService(logLevel = "FINE")
@Sparkle
public class DataSourceManager<D extends DataSource> extends AbstractPresenceManager<D> 
{

}
