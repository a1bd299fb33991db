/*
 * Parses one S-record text line into a record type, load address and data bytes. The constructor
 * reads the string two hex digits at a time through readByte, which advances the shared position
 * cursor and adds each byte into checksum. The record is kept only when the low byte of that total
 * is 0xFF. Otherwise type stays -1, data stays null and getError gives the reason.
 */
package emu.core;

public class SRecordParser 
{
	private int type = -1;
	private int address;
	private int[] data;
	private int position = 2;
	private int checksum = 0;
	private String error;
	
	public SRecordParser(String input) {
		if (input.charAt(0) != 'S')
	       return;
		
		try {
		  int sType = Character.digit(input.charAt(1),10);
		  // The count byte also covers two address bytes and the checksum, so subtracting 3 leaves
		  // the data length; S2 records drop one more for their third address byte.
		  int size = readByte(input)-3;
	      int newAddress = (readByte(input)<<8)+readByte(input);
	     
	      if (sType == 2) {
	       size--;
	       newAddress = (newAddress << 8)
	                   + readByte(input);
	       // Paged S2 addresses map into a linear area at 0xC0000, e.g. 0x318000 gives 0x0000 +
	       // 0x4000 + 0xC0000 = 0xC4000; other offsets in this range keep only their low 16 bits.
	       if (newAddress >= 0x300000 && newAddress <= 0x3fffff) {
		     if ((newAddress & 0xFFFF) >= 0x8000 && (newAddress & 0xFFFF) < 0xC000)
		       newAddress = (newAddress & 0x3FFF) + ((newAddress & 0xF0000) >> 2) + 0xC0000;
		     else
		       newAddress = (newAddress & 0xFFFF); 
		   }
		  }
	      
	      setAddress(newAddress);
	      
	      int[] newData = new int[size];
	      
	      for (int loop=0;loop<size;loop++)
	        newData[loop] = readByte(input);
	      
	      readByte(input);
	     
	      if ((checksum & 0xff) == 0xff) {
	      	setType(sType);
	      	setData(newData);
	      } else {
	      	error = "Invalid checksum";
	      }
		} catch (Exception e) {
		  error = e.toString();
		}
	}
	
	public int getAddress() { return address; }
	public String getError() { return error; }
	public int[] getData() { return data; }
	
	private int readByte(String input) {
	  char c1 = input.charAt(position++);
	  char c2 = input.charAt(position++);
	  int result = Character.digit(c1,16)*16+
	               Character.digit(c2,16);
	  checksum += result;
	  return result;
	}
	
	public int getType() { return type; }
	private void setAddress(int newAddress) {
		address = newAddress;
	}
	private void setData(int[] newData) {
		data = newData;
	}
	private void setType(int type) {
		this.type = type;
	}
}
