/*
 * Reads a tag off the main thread, then reports its ID on the UI thread. doInBackground connects
 * as MIFARE Ultralight, reads pages until a read fails, and builds a hex string from the read that
 * starts at page 3. onPostExecute then hands the callback the hex form of the intent's EXTRA_ID
 * bytes rather than that page string.
 */
package com.cyvatia.mydaynewv.nfc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

@SuppressLint("NewApi")
public class NfcReadTask extends AsyncTask<Tag, Void, String>{
	
	// =========================================== PARAMS ===================================
	
	private Tag tag;
	/**
	 * Hex digits indexed by a nibble value from 0 to 15.
	 */
	final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private NfcControler.OnNFCDataReceived callback;
    private Intent nfcIntent;
	
	// =========================================== Constuctor ===================================
	
	public NfcReadTask(Intent nfcIntent, NfcControler.OnNFCDataReceived callback){
		this.callback = callback;
		this.nfcIntent = nfcIntent;
	}
	
	@Override
    protected String doInBackground(Tag... params) {
        tag = params[0];
        // get returns null for a tag without MIFARE Ultralight, and the task then returns null.
        MifareUltralight mifare = MifareUltralight.get(tag);
        
        if (mifare != null) {
            try {

            	mifare.connect();
            	
            	final StringBuilder stringBuilder = new StringBuilder();
            	
            	// A non-null seed so the loop runs at least once; readPages replaces it on each
            	// pass.
            	byte[] tempData = new byte[1000];
            	int i = 0;
            	
            	while(tempData != null){
            		try{
            			// Each call returns 16 bytes, four 4-byte pages starting at page i, and
            			// throws past the last page, which breaks the loop.
            			tempData = mifare.readPages(i);
            			String temp = bytesToHex(tempData);
            			// Only the read starting at page 3 is kept: its first 16 hex characters
            			// are the 8 bytes of pages 3 and 4.
            			if(i == 3){
            				stringBuilder.append(temp.substring(0, 16));
            			}
            			i++;
            			Log.d("pageslog", "temp - " + i + " : " + temp.trim());
            		}
            		catch (Exception e){
            			break;
            		}
            	}
                Log.e("nfclog", "data = " + stringBuilder.toString());
                mifare.close();
                return stringBuilder.toString();
                
            } catch (Exception e) {
            	Log.e("nfclog", "ex = " + e.getMessage());
                e.printStackTrace();
            	if (mifare != null) {
                    try {
                    	mifare.close();
                        
                    } catch (IOException e2) {
                    }
                }
            }
        }

        return null;
    }
	
	public String bytesToHex(byte[] bytes) {
		
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF turns a negative byte into 0 to 255. For example, (byte)0xA7 is
	        // -89 and becomes 167, which gives hexArray[10] 'A' and hexArray[7] '7'.
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    
	    return new String(hexChars);
	    
	}
	
	/**
	 * Return hex string for given byte array
	 * @param inarray
	 * @return HEX string
	 */
	private String ByteArrayToHexString(byte[] inarray) {
		String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		// Builds the same uppercase hex as bytesToHex, two characters per byte, by string
		// concatenation.
		String out = "";
		for (int j = 0; j < inarray.length; j++) {
			int in = inarray[j] & 0xff;
			int i = (in >> 4) & 0x0f;
			out += hex[i];
			i = in & 0x0f;
			out += hex[i];
		}
		return out;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	if(callback != null){
    		try{
    			// The delivered value comes from the intent's EXTRA_ID, not from result. If that
    			// extra is missing, getByteArrayExtra returns null, the loop throws, and the catch
    			// skips the callback.
    			String response= ByteArrayToHexString(nfcIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID)); 
    			callback.onNFCDataReceived(response.length(), response);
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		
    	}
    }

}
