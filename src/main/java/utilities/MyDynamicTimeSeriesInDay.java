package utilities;

import org.jfree.data.time.Day;
import org.jfree.data.time.DynamicTimeSeriesCollection;
import org.jfree.data.time.RegularTimePeriod;

/**
 * Lets the dynamic collection store Day periods; other period types keep the storage the base
 * class chooses.
 */
public class MyDynamicTimeSeriesInDay extends DynamicTimeSeriesCollection {

	private static final long serialVersionUID = 1L;

	public MyDynamicTimeSeriesInDay ( final int nSeries, final int nMoments,
            final RegularTimePeriod timeSample )
	{
		// The Day array must be assigned after this call, or the base constructor's own allocation
		// would replace it.
		super(nSeries, nMoments, timeSample);
		
		// replace the time period storage with a Day array when sampling by day
		if(timeSample instanceof Day)
			pointsInTime = new Day[ nMoments ];
	}
	
}
