/*
 * Checks LicenseService.performLicenseCheck against routes on the back end. A refused check must
 * report the persisted License to the page's getLicenseDataCB and leave the stored text unchanged.
 * A second check started while one is still in progress must return null without reaching the
 * server. check builds the URL from the back end's base and passes a 5000 timeout and the license
 * tags as the remaining arguments.
 */
package com.eldevex.core.service.license;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldevex.backend.BackEndStandIn;
import com.eldevex.common.sdk.org.metova.android.provisioning.service.persistent.LicenseStore;
import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;
import com.eldevex.core.EldeVexApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class LicenseServiceTest
{
	/**
	 * License text persisted before the refused check. Its plan must come back under orderInfo,
	 * and the stored text must still equal it afterwards.
	 */
	private static final String STORED = "{\"plan\":\"gold\"}";

	private EldeVexApplication app;
	private BackEndStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		standIn = HostTestRunner.backEnd();
	}

	@After
	public void tearDown()
	{
		standIn.stop();
	}

	@Test
	public void refusedCheckReportsTheStoredLicense() throws Exception
	{
		LicenseStore.instance().persist(new License(STORED));

		// The back end refuses the license path, and the check returns null instead of a result.
		assertNull(check("license"));

		JSONObject reported = HostTestRunner.awaitPageCallback("getLicenseDataCB", "");
		// The page gets -1 as httpStatusCode even though the message names the 403 reply.
		assertEquals(-1, reported.getInt("httpStatusCode"));
		assertEquals("License service replied 403 Forbidden", reported.getString("exceptionText"));
		assertEquals("gold", reported.getJSONObject("orderInfo").getString("plan"));
		assertEquals(STORED, LicenseStore.instance().load().getText());
	}

	@Test
	public void checkWhileOneRunsReturnsNull() throws Exception
	{
		// arrived tells the test that the first request is inside the handler. release holds that
		// handler until the second check has returned. requests counts how many checks actually
		// reached the server.
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger requests = new AtomicInteger();
		standIn.route("/slowLicense", exchange ->
		{
			requests.incrementAndGet();
			arrived.countDown();
			try
			{
				// The wait is bounded at 10 seconds so a failing test cannot hold the handler
				// thread forever. An interrupt only ends the wait early, and the 403 reply follows
				// either way.
				release.await(10, TimeUnit.SECONDS);
			}catch(InterruptedException exception)
			{
			}
			BackEndStandIn.reply(exchange, 403, "text/plain", new byte[] { 'n' });
		});
		Thread first = new Thread(() -> check("slowLicense"));
		first.start();
		// The second check overlaps the first only once the first request is inside the handler.
		assertTrue(arrived.await(10, TimeUnit.SECONDS));

		assertNull(check("slowLicense"));
		release.countDown();
		first.join(10000);
		// One request in total shows that the overlapping check returned without contacting the
		// server.
		assertEquals(1, requests.get());
	}

	private JSONObject check(String path)
	{
		return LicenseService.instance().performLicenseCheck(standIn.getUrl() + path, 5000, "<license>", "</license>", app);
	}
}
