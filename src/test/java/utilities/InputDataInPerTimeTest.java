/*
 * Checks that running an InputDataInPerTime timer moves the given series on to a newer Day period.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.junit.jupiter.api.Test;

class InputDataInPerTimeTest {

	@Test
	void timerAppendsOneValueADay() throws Exception {
		MyDynamicTimeSeriesInDay series = new MyDynamicTimeSeriesInDay(1, 5, new Day());
		Day start = new Day(1, 1, 2026);
		series.setTimeBase(start);
		InputDataInPerTime input = new InputDataInPerTime(5, series);
		// The series gets zero values first, so it has a newest period to compare against.
		series.addSeries(input.generateZeroFloats(), 0, "parity");
		RegularTimePeriod before = series.getNewestTime();

		input.run();
		// Polls at most 100 times 20 ms, about two seconds, for the newest period to change; the
		// timer is then stopped so it does not run on after the test.
		for (int i = 0; i < 100 && series.getNewestTime().equals(before); i++) {
			Thread.sleep(20);
		}
		input.timer.stop();

		RegularTimePeriod newest = series.getNewestTime();
		assertTrue(newest instanceof Day);
		// Only a later serial index is required, not exactly one day more.
		assertTrue(newest.getSerialIndex() > before.getSerialIndex());
	}
}
