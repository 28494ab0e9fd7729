/*
 * Drives one pin through the Linux sysfs GPIO interface. Writing the pin's number to
 * /sys/class/gpio/export makes a gpioN directory appear, and that directory holds the direction
 * and value files. The only test used for "exported" is whether the direction file exists. Export
 * must come before pinHigh, pinLow, togglePin and addListener, since they use files inside that
 * directory. Input changes reach listeners through one watcher thread that reacts to changes in
 * the value file.
 */
package utilities;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GPIO{

    /**
     * Kernel GPIO number: it names the sysfs directory and is the text written to export and
     * unexport.
     */
    public int address;
    public String name;
    public String roleInCircuit;
    public DataAccess gpioDataAccess;
    public int pinNumber;    
    public int value; 
    private List<ValueInputListener> inputListeners = new CopyOnWriteArrayList<ValueInputListener>();

    
    
    public GPIO(int address, String name, String roleInCircuit, int pinNumber){
        this.address=address;
        this.name=name;
        this.roleInCircuit=roleInCircuit;
        this.pinNumber=pinNumber;
        
        // Pin directory; the value and direction paths are built by appending to its fileName.
        this.gpioDataAccess=new DataAccess ("/sys/class/gpio/gpio"+address);
    }
    
    public boolean exportOutput(){
        return exportGpioPin("out");
    }
    
    public boolean exportInput(){
        return exportGpioPin("in");
    }
    
    /**
     * Reads the first integer of the value file and writes the opposite, so 0 becomes "1" and any
     * other reading becomes "0". A non-numeric reading makes parseInt throw.
     */
    public boolean togglePin(){  
        
        DataAccess tmpDataAcess=new DataAccess (this.gpioDataAccess.fileName+"/value");

        String valueString=tmpDataAcess.getFirstLine();
        writeConsole("Pin "+this.name+", value: "+valueString);
        int valueInt=Integer.parseInt(valueString);
        
        if(valueInt==0){
            tmpDataAcess.echoToFile("1");
        }else{
            tmpDataAcess.echoToFile("0");            
        }              

        return true;        
    }
    
    public boolean pinHigh(){  
        
        DataAccess tmpDataAcess=new DataAccess (this.gpioDataAccess.fileName+"/value");

        tmpDataAcess.echoToFile("1");

        return true;        
    }
    
    public boolean pinLow(){  
        
        DataAccess tmpDataAcess=new DataAccess (this.gpioDataAccess.fileName+"/value");

        tmpDataAcess.echoToFile("0");
        

        return true;        
    }

    /**
     * Returns false without writing if the direction file already exists. Otherwise it exports,
     * waits 100 ms for the directory, then writes "in" or "out". True means the direction file was
     * found after export.
     */
    public boolean exportGpioPin(String direction){                        
       
        boolean returnVal=false;

        ArrayList<String> tmpArrayList=this.gpioDataAccess.getFileList();
        for(int i=0;i<tmpArrayList.size();i++){ 
            if(tmpArrayList.get(i).contains("direction")){
                //Should not be trying to export, but warns rest of process
                return false;
            }
        }         
        
        DataAccess tmpDataAcess=new DataAccess ("/sys/class/gpio/export");
        tmpDataAcess.echoToFile(""+this.address);
                        
        //Give filesystem a chance to catch up
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }                    
        
        tmpArrayList=this.gpioDataAccess.getFileList();
        for(int i=0;i<tmpArrayList.size();i++){ 
            if(tmpArrayList.get(i).contains("direction")){
                tmpDataAcess=new DataAccess (this.gpioDataAccess.fileName+"/direction");
                tmpDataAcess.echoToFile(direction);
                returnVal=true;
                // An output is set low, and the value field to 0 to match. An input's value is the
                // kernel's to set.
                if(direction.equals("out")){
                    pinLow();
                    this.value=0;
                }
            } 
        }                

        return returnVal;
    
    }
    
    /**
     * Returns true only if the direction file is gone after 100 ms. A missing directory lists as
     * empty, so it also gives true.
     */
    public boolean unExportGpioPin(){
        boolean returnVal=true;
        
        DataAccess tmpDataAcess=new DataAccess ("/sys/class/gpio/unexport");
        tmpDataAcess.echoToFile(""+this.address);                      

        //Give filesystem a chance to catch up
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }        
        
        ArrayList<String> tmpArrayList=this.gpioDataAccess.getFileList();
        for(int i=0;i<tmpArrayList.size();i++){ 
            if(tmpArrayList.get(i).contains("direction")){
                returnVal=false;
            } 
        }   
        
        return returnVal;
    }

    /**
     * The first call starts the one watcher thread, which notifies all registered listeners.
     */
    public void addListener(ValueInputListener toAdd) {
        this.inputListeners.add(toAdd);
        writeConsole("Added listener for: "+this.name);
        
        Thread t_forwarder = new Thread(new Runnable(){
          @Override
          public void run() {
            forwardInputEvents();
           }
        });
        
        // size() is 1 only right after the first add, since nothing here removes listeners.
        // Threads built on later calls are never started, and their listeners are served by the
        // running one.
        if(this.inputListeners.size()==1){
            t_forwarder.start();           
        }
    }
    
    /**
     * Runs until it is interrupted while waiting or until the key becomes invalid. Create and
     * delete events are only logged. If the directory doesn't exist, register throws IOException,
     * which is printed and ends the method.
     */
    public void forwardInputEvents(){  
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            Path dir = Paths.get(this.gpioDataAccess.fileName);                       
            WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,StandardWatchEventKinds.ENTRY_DELETE,StandardWatchEventKinds.ENTRY_MODIFY);  
            writeConsole("Watch Service registered for dir: " + dir.getFileName());

            while (true) {                
                
                try{    
                    key = watcher.take();    
                }catch(InterruptedException ex){
                    return;
                }                               

                writeConsole("Watching events... " + dir.getFileName());
                for (WatchEvent<?> event: key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path fileName = ev.context();                 

                    writeConsole(kind.name() + ": " + fileName);
    
                    if (kind == StandardWatchEventKinds.ENTRY_MODIFY && fileName.toString().equals("value")) {
                        
                        writeConsole("Input arrived... Reading value");                       
                        
                        DataAccess tmpDataAcess=new DataAccess (this.gpioDataAccess.fileName+"/value");

                        String valueString=tmpDataAcess.getFirstLine();
                        writeConsole("Pin "+this.name+", value: "+valueString);
                        int valueInt=Integer.parseInt(valueString);                

                        // Listeners run on the watcher thread in registration order, so a slow one
                        // delays handling of later events.
                        for (ValueInputListener hl : inputListeners){
                            hl.inputArrived(valueInt,this.address);
                        }
                    }
                }
                
                // reset re-arms the key; false means the directory can no longer be watched, so
                // the loop ends.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }            
            }

            
        } catch (IOException ex) {
            System.err.println(ex);
        }        
    }
    
    public void writeConsole(String msg){
        System.out.println(this.getClass().getName()+": "+msg);
    }
    
    /**
     * Implementers must also supply Runnable's run, though only inputArrived is called here.
     */
    public static interface ValueInputListener extends Runnable {
        public abstract void inputArrived(int input, int pinAddress);

    }
}
