/*
 * Starts the agent: initializes SendManager and exits with status 1 if that fails, resends stored
 * messages when ReSendMsgYN is 'Y', then keeps the main thread sleeping in 5-second steps;
 * unInit() is reached only if that sleep is interrupted.
 */
package com.melreria.kshotagent;

import java.nio.ByteBuffer;

public class KShotAgent {
	public static void main(String[] args) {
		SendManager sendManager = new SendManager();
		
	    CLog.TraceLog("KShotAgent: Start...", true);
	    if (!sendManager.init()) {
	        CLog.TraceLog("initialization fail", true);
	        System.exit(1);
	    }

	    if (CInfo.ReSendMsgYN.equals("Y")) {
	        ReSendMsg reSendMsg = new ReSendMsg();
	        if (reSendMsg.init())
	            reSendMsg.reSend();
	    }
	    
	    try {
		    while(true) {
		    	Thread.sleep(5000);
		    }
	    }
	    catch (InterruptedException e) {
			e.printStackTrace();
	    }
	    
        if(!sendManager.unInit()) {
            CLog.TraceLog("termination fail", true);
        }

        CLog.TraceLog("KShotAgent: End", true);
        
	}

	public void ByteBufferTest() {
	}
    
    /**
     * Prints the position, the limit, the whole backing array decoded as text and the remaining
     * byte count, so the buffer must be array-backed.
     */
    public static void log(ByteBuffer buf) {
        System.out.println(buf.position() +" ~ "+ buf.limit()+ " ["+new String(buf.array()) + "] : " +  buf.remaining());
    }

}
