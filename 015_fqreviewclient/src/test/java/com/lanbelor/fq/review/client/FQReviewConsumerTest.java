/*
 * Sends two reviews to a local service started for the test and checks the returned keys and what
 * the service stored.
 */
package com.lanbelor.fq.review.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbelor.standin.FQReviewServiceStandIn;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FQReviewConsumerTest {

	@Test
	void reviewIsStoredAndItsKeyReturned() throws Exception {
		// Port 0 lets the service bind a free port; try-with-resources shuts it down.
		try (FQReviewServiceStandIn service = new FQReviewServiceStandIn(0)) {
			ReviewHolder review = new ReviewHolder();
			review.setEventDate(new Date());
			review.setUseCaseID("MPI-LINK");
			review.setNewPIDSegment("PID|||1^^^A");
			review.setSelectedAction((byte) -1);
			CodeHolder code = new CodeHolder();
			code.setCode("E1");
			code.setCodeSystem("1.2.3");
			code.setText("conflict");
			review.setCodes(List.of(code));

			// Keys follow the order of storing, 1 then 2; the second call sends the same review
			// with its codes cleared.
			assertEquals(1, FQReviewConsumer.insertReviewForPk(service.url().toExternalForm(), review));
			review.setCodes(null);
			assertEquals(2, FQReviewConsumer.insertReviewForPk(service.url().toExternalForm(), review));

			assertEquals("MPI-LINK", service.reviews().get(0).get("useCaseID"));
			assertEquals("PID|||1^^^A", service.reviews().get(0).get("newPIDSegment"));
			assertEquals("-1", service.reviews().get(0).get("selectedAction"));
			// The service records each code as code|codeSystem|text; a review without codes gives
			// null.
			assertEquals("E1|1.2.3|conflict", service.reviews().get(0).get("codes"));
			assertEquals(null, service.reviews().get(1).get("codes"));
		}
	}
}
