/*
 * Blocks the calling thread for a given number of milliseconds and then returns a fixed string. It
 * does this by having a scheduled executor count down a one-count latch after the delay, while the
 * caller awaits that latch.
 */
package com.syravio.brillien.services.components.time;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.streamline.services.ThreadServices;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@PresenceService
@Resident
public class Timer<R> extends SuperPresence<R>
{
	public String callMeBack(final long timeToWait)
	{
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		
        // The countdown runs on the executor's thread, so the await below ends only when the delay
        // has passed. The delay is read as milliseconds.
        ThreadServices.getStpe().schedule(new Runnable(){public void run(){countDownLatch.countDown();}}, timeToWait, TimeUnit.MILLISECONDS);
		
		try
		{
			countDownLatch.await();
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the wait early, yet the method still returns normally, with the interrupt flag kept.
			exceptionLog(getClass().getName(), "callMeBack", e);
			Thread.currentThread().interrupt();
		}
		
		return "Domo.";
	}
}
