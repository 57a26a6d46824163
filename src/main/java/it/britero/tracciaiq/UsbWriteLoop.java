/*
 * Pushes a byte payload to a USB port in chunks of at most 4096 bytes under one 30-second
 * deadline, adding accepted bytes to a caller-held Counter.
 */
package it.britero.tracciaiq;

import java.io.IOException;
import java.io.InterruptedIOException;

final class UsbWriteLoop {
    interface Port { int write(byte[] data, int offset, int length, int timeoutMs); }
    static final class Counter { long accepted; }

    /**
     * Writes the payload in chunks within one overall deadline. A timed-out, stopped or
     * oversized transfer fails without retransmitting anything.
     */
    static void send(Port port, byte[] payload, Counter counter) throws IOException {
        long deadline=System.nanoTime()+30_000_000_000L;
        for(int offset=0; offset<payload.length;){
            if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Invio interrotto");
            // Less than 1 ms left truncates to 0 and ends the send.
            long remainingMs=(deadline-System.nanoTime())/1_000_000L;
            if(remainingMs<=0) throw new IOException("Tempo massimo di invio superato; nessun reinvio");
            int size=Math.min(4096,payload.length-offset);
            // Each write waits at most 4 seconds or the time left, whichever is smaller; a
            // 10000-byte payload taken whole goes as 4096, 4096 and 1808.
            int sent=port.write(payload,offset,size,(int)Math.min(4_000L,remainingMs));
            if(sent<=0 || sent>size) throw new IOException("Trasferimento USB fermato: "+sent+"; nessun reinvio");
            // Partial writes just advance the offset, so after an exception the counter shows how
            // much got through.
            offset+=sent; counter.accepted+=sent;
        }
    }
}
