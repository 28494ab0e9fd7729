/*
 * Wraps file-system work on plain text files: line reads, line counts, appends, overwrites,
 * directory listing and deletion, and parsing JSON arrays from lines. The no-argument methods act
 * on the path in fileName, which the constructor sets, while getLine, getLineCount, appendString,
 * getFileList(String) and deleteDirectory take their path as an argument. getLine, getLineCount
 * and readJSONArrayFromFile hold a shared lock over the whole file while reading. appendString,
 * echoToFile and appendStringToNewLineInFile take an exclusive lock through the channel of the
 * stream they write with, and that lock ends when the stream closes. Failures are mostly printed
 * and turned into "", 0, null or false rather than thrown.
 */
package utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class DataAccess{
	/**
	 * Path used by the no-argument methods: a file for reads and writes, a folder for
	 * getFileList(). It is public and mutable, so it can change between calls.
	 */
	public String fileName="";
    
    public DataAccess(String filePath){
        this.fileName=filePath;
    }

    public void deleteFile(){
        File f = new File(fileName);
        if(f!=null && f.exists()){
            f.delete();
        }
    }
    
    /**
     * Result lies in min..max inclusive: for randInt(0, 500), nextInt(501) yields 0 to 500, and
     * adding min leaves it there.
     */
    public int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }  
    
    /**
     * Delegates to getFirstChar, so what comes back is the file's first whitespace-separated
     * integer as text, not a whole line.
     */
    public String getFirstLine(){
        writeConsole("Filename: "+this.fileName);
        return this.getFirstChar();
    }
    
    public String getFirstChar(){
	// nextInt reads the first integer token, so a file holding "1\n" yields "1". A missing file
	// prints its trace and yields "0", while an empty or non-numeric file makes nextInt throw to
	// the caller.
	try (Scanner scanner = new Scanner(new File(this.fileName))) {
	int returnInt=scanner.nextInt();
        writeConsole("returnInt "+returnInt);
        return ""+returnInt;
	} catch (FileNotFoundException e) {
            e.printStackTrace();
            }
	return "0";
    }

    public String getLine(String filePath,long lineNumber){
    	String line="";
        long readLine=0;
        
        try {
            
            File f = new File(filePath);
            
            if(f == null || !f.exists()){
                System.out.println("File does not exist");
                return "";
            }
                    
            FileInputStream in = new FileInputStream(f);
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            
            try{
                FileChannel c = in.getChannel();            
                // Shared lock over the whole range: other shared readers can proceed, but a lock
                // already held in this JVM raises OverlappingFileLockException instead of waiting.
                FileLock lock = c.lock(0L, Long.MAX_VALUE, true);      
                
                try{                               
                    // The read comes before the count test, so the loop stops holding the wanted
                    // line rather than the one after it.
                    while ( (line = buf.readLine()) != null && readLine < lineNumber ) {  
                        readLine++;
                    }       

                }finally{
                    lock.release();
                }     
            }catch(OverlappingFileLockException e){                    
                return "";        
            }finally {
                in.close();
            }
        } catch (IOException ex) {
            return "";
        }        
        return line;
    }
    
    /**
     * Appends text plus "\n", creating the file if needed. The exclusive lock keeps whole lines
     * from interleaving with other lockers until out.close() closes the stream.
     */
    public void appendString(String filePath,String text){        
        File f = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(f,true)) {
            FileLock fl = fos.getChannel().lock();        
            BufferedWriter out=new BufferedWriter(new OutputStreamWriter(fos));           
            out.write(text+"\n");
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();                                
        } catch(OverlappingFileLockException e){   
            e.printStackTrace();                  
            try {
                Thread.sleep(250+randInt(0,500));
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            System.out.println("**** appendString: Critical File Lock Problem... Retrying recursively... ****");
            appendString(filePath, text);          
        }
    }
    
    public void echoToFile(String text){
        
        File f = new File(fileName);
        // The file is truncated only once the lock is held, so it ends up holding only text plus a
        // newline. On a lock overlap nothing is written, the file keeps its data and there is no
        // retry.
        try (FileOutputStream fos = new FileOutputStream(f,true)) {
            FileLock fl = fos.getChannel().lock();
            fos.getChannel().truncate(0);
            
            BufferedWriter out=new BufferedWriter(new OutputStreamWriter(fos));           
            out.write(text+"\n");
            out.flush();
            out.close();
            
        } catch (IOException e) {
            e.printStackTrace();                                
        } catch(OverlappingFileLockException e){
            
            e.printStackTrace();             

        }
    }
    
    /**
     * A final line without a newline still counts. A missing file, an I/O error or an overlapping
     * lock all give 0, so 0 doesn't prove the file is empty.
     */
    public long getLineCount(String filePath){
        long readLine=0;
        
        try {
            
            File f = new File(filePath);
            
            if(f == null || !f.exists()){
                System.out.println("File does not exist");
                return 0;
            }
                    
            FileInputStream in = new FileInputStream(f);
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            
            try{
                FileChannel c = in.getChannel();            
                FileLock lock = c.lock(0L, Long.MAX_VALUE, true);      
                
                try{                               
                    while ( (buf.readLine())!= null ) {  
                        readLine++;
                    }       

                }finally{
                    lock.release();
                }     
            }catch(OverlappingFileLockException e){                    
                return 0;        
            }finally {
                in.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }       
        return readLine;
    }
    
    /**
     * Deletes children depth first, since File.delete removes only empty directories, then deletes
     * the path itself. The result is that last delete's outcome, so any child left behind makes it
     * false.
     */
    public boolean deleteDirectory(String filePath){
        
        File path = new File(filePath);

        if( path.exists() ) {

          File[] files = path.listFiles();

          for(int i=0; i<files.length; i++) {

             if(files[i].isDirectory()) {

               deleteDirectory( files[i].getAbsolutePath() );
             }
             else {
               files[i].delete();
             }
          }
        }
        return path.delete();
    }
    
    /**
     * Entries come back as folderPath + "/" + name in the order File.list gives, with ".DS_Store"
     * entries left out. A missing folder gives an empty list.
     */
    public ArrayList<String> getFileList(String folderPath){
        File folder = new File(folderPath); 
        ArrayList<String> listArray=new ArrayList<String>();
        
        if(folder.exists()){
            String[] fileList = folder.list();
            for ( int i = 0; i < fileList.length; i++ )
            {
                if(!fileList[i].contentEquals(".DS_Store")){
                    listArray.add(folderPath+"/"+fileList[i]);
                }
            }  
        }
        
        return listArray;
    }
    
    public ArrayList<String> getFileList(){
        File folder = new File(fileName); 
        ArrayList<String> listArray=new ArrayList<String>();
        
        if(folder.exists()){
            String[] fileList = folder.list();
            for ( int i = 0; i < fileList.length; i++ )
            {
                if(!fileList[i].contentEquals(".DS_Store")){
                    listArray.add(fileName+"/"+fileList[i]);
                }
            }  
        }  
        
        return listArray;
    }
    
     /**
      * Same locked append as appendString, but on fileName and with a fixed 250 ms wait before
      * each retry.
      */
     public void appendStringToNewLineInFile(String newLineString){        
        File f = new File(fileName);
        try (FileOutputStream fos = new FileOutputStream(f,true)) {
            FileLock fl = fos.getChannel().lock();        
            BufferedWriter out=new BufferedWriter(new OutputStreamWriter(fos));           
            out.write(newLineString+"\n");
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();                                
        } catch(OverlappingFileLockException e){   
            e.printStackTrace();                  
            try {
                Thread.sleep(250);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            System.out.println("**** appendStringToNewLineInFile: Critical File Lock Problem... Retrying recursively... ****");
            appendStringToNewLineInFile(newLineString);          
        }
    }
     
    /**
     * A newly created directory is probed by writing and then deleting test.txt. Any exception in
     * that probe is printed and the method returns false.
     */
    public boolean folderExistsForDownload(String pathForFile){

        try{
            System.out.println("Path for file: "+pathForFile);
            File directory = new File(pathForFile);

            if (directory.exists()) { 
               System.out.println("Directory exits, returning true "+pathForFile);
               return true;
            } else {
               System.out.println("Directory does not exit "+pathForFile);
               if(directory.mkdirs()){
                  String testDocumentPath=directory.getAbsoluteFile()+"/test.txt";      
                  // Make file in the directory
                  File reportFile = new File(testDocumentPath);          
                  PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(testDocumentPath, false)));                
                  out.println("*******************************************");                
                  out.close();          
                  reportFile.delete();
                  return true;
               }else{
                  System.out.println("Directory cannot be created, returning false "+pathForFile);
                  return false;
               }
            }          
        }catch(Exception e){
            e.printStackTrace();
        }
      return false;
    }
    
    /**
     * A missing file, an empty file, or any line that fails to parse, including a blank line,
     * makes the whole result null.
     */
    public JSONArray readJSONArrayFromFile() throws JSONException{//parses each line as a JSON array and returns the last one

        
        JSONArray testResults = null;
        try {
            
            File f = new File(fileName);
            
            if(f == null || !f.exists()){
                writeConsole("File does not exist -> "+fileName);
                return null;
            }
                    
            FileInputStream in = new FileInputStream(f);
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            
            try{
                FileChannel c = in.getChannel();            
                FileLock lock = c.lock(0L, Long.MAX_VALUE, true);      
                String line;
                try{                               
                    while ( (line = buf.readLine()) != null  ) {  
                        try{
                            testResults=new JSONArray(line); 
                        }catch(Exception e){
                            return null;
                        }                       
                    }       

                }finally{
                    lock.release();
                }     
            }catch(OverlappingFileLockException e){   
                // On a lock overlap it waits 250 ms and returns the result of a fresh recursive
                // attempt.
                e.printStackTrace();                  
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                System.out.println("**** readJSONArrayFromFile: Critical File Lock Problem... Retrying recursively... ****");
                return readJSONArrayFromFile();          
            }finally {
                in.close();
            }
        } catch (IOException ex) {
        }       
        // An I/O error is swallowed, so the method returns the last array parsed before the error,
        // or null.
        return testResults;
    
    }
    
    public void writeConsole(String msg){
        System.out.println("DataAccess: "+msg);
    }
    
}
