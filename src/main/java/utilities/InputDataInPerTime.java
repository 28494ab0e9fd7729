/*
 * Feeds a JFreeChart DynamicTimeSeriesCollection from a Swing Timer that run starts. On each tick
 * the collection's time advances one step and one value from getFinalParityValue, which returns 0,
 * is appended.
 */
package utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import main.MainThread;

import org.jfree.data.time.DynamicTimeSeriesCollection;

public class InputDataInPerTime implements Runnable {

	public Timer timer;
        public MainThread main_instance;
	public int timerDelay = 10;  
        public int visibleDataCount=140;
        public double dataMinMax=10;
	public DynamicTimeSeriesCollection parityDataSet;

	public InputDataInPerTime(int visibleDataCount, DynamicTimeSeriesCollection parityDataSet) {
            this.visibleDataCount=visibleDataCount;
            this.parityDataSet=parityDataSet;
        }

	@Override
	public void run(){
            // The delay is read once, here, so later changes to timerDelay leave this timer alone.
            // Each run call replaces the field with a new timer, and the ticks run on the Swing
            // event thread.
            this.timer=new Timer(this.timerDelay, new ActionListener(){
                // appendData takes one value per series, so a one-slot array fits a single-series
                // collection.
                float[] newData = new float[1];

                @Override
                public void actionPerformed(ActionEvent e) {                
                    newData[0] = getFinalParityValue();
                    parityDataSet.advanceTime();                                              
                    parityDataSet.appendData(newData);
                }
            });          		
            this.timer.start();  
        }
        
	public float[] generateZeroFloats(){
            float[] zeros=new float[visibleDataCount];
            for (int i=0;i<zeros.length;i++){
                zeros[i]=0;
            }
            return zeros;
        }
        
        public float getFinalParityValue(){
            return 0;
       }
        
    public void writeConsole(String msg){
        System.out.println("DataInPerTime: "+msg);
    }
        
}
