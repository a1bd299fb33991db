package emu.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Key/value settings, optionally loaded from and saved to a properties file.
 */
public final class 
  Settings {
  
  static Settings instance;
  
  Properties properties = new Properties();
  
  String path;
  
  private Settings() {
  }

  private Settings(String path) {
    this.path = path;
    
    try {
      FileInputStream is = new FileInputStream(path);
      try {
        properties.load(is);
      } finally {
        is.close();
      }
    } catch(Exception e) {
    }
  }
  
  private void setPath(String path) {
    
    this.path = path;
  }
  
  public String get(String key, String deflt) {
    
    return properties.getProperty(key,deflt);
  }
  
  public void set(String key, String value) {
    // only store and save when the value actually changes
    String oldValue = instance.get(key, null);
    
    if ((oldValue == null)
     || (value == null)
        ||!oldValue.equals(value)) {
      properties.setProperty(key,value);
      
	    	// only open, overwrite, and save to the file if there is an existent path.
	    	if (path != null) {
			try {
				FileOutputStream os = new FileOutputStream(path);
				try {
					properties.store(os, "");
				} finally {
					os.close();
				}
			}
			catch (FileNotFoundException i) {
			} catch (IOException ioe) {
		
			}
	    	}
    }
  }
  
  public static Settings getInstance() {
    
    if (instance==null) {
      instance= new Settings();
    }
    
    return instance;
  }
  
  /**
   * Initialize or reset settings with new path.
   */
  public static void open(String path) {
    
    if (instance!=null) {
      
      instance.setPath(path);
    } else {
      
      instance= new Settings(path);
    }
  }
  
}
