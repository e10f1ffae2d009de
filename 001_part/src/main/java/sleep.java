/*
 * Grid task that pauses for a configurable number of seconds in compute and reports that count as
 * its result. setParameters must run before compute for a custom length to apply, since seconds
 * otherwise stays at 60.
 */
import lbg.protocol.api.GridApplication;
import lbg.protocol.data.GridData;

/**
 * sleep demo, pauses a bit to simulate hard work
 */
public class sleep implements GridApplication {
    private int seconds = DEFAULT_SLEEP_LEN;
    public static final int DEFAULT_SLEEP_LEN = 60;
    
    public void setParameters(Object[] params) {
        try {
            if (params != null && params.length == 1) {
                // Only a single-element array is read; a non-numeric string such as "abc" falls
                // back to 60.
                seconds = Integer.valueOf( (String) params[0] ).intValue();
            }
        } catch ( NumberFormatException e ) {
            seconds = DEFAULT_SLEEP_LEN;
        }
    }

    public void setSupplier(String supplier) {}

    public void setPlaypen(String playpen) {}

    public void setInputData(GridData[] data) {}

    public void compute() {
        System.out.println("Dozing off... ZZZ...");
        try {
            // Seconds become milliseconds, so 60 gives 60000.
            Thread.sleep(seconds * 1000);
        } catch ( InterruptedException e ) {
            // Restores the interrupt flag for the caller and skips the wake-up message.
            Thread.currentThread().interrupt();
            return;
        }
        System.out.println("Waking up");
    }

    public byte[] getResult() {
        return new String("Slept " + seconds + " seconds").getBytes();
    }
    
    /** main for local computation tests only */
    public static void main(String av[]) {
        System.out.println("sleep.main()");
        sleep lsleep = new sleep();
        lsleep.setParameters( new Object[] { String.valueOf(DEFAULT_SLEEP_LEN) } );
        lsleep.compute();
    }
}
