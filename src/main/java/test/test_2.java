/*
 * Prints whether an address falls in a two-range set, after class loading sets up the
 * "solr_index_song" queue; the nested command only pauses ten seconds.
 */
package test;

import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.network.IPRange;
import com.cyrarex.framework.queue.QueueCommand;
import com.cyrarex.framework.queue.QueueManager;

public class test_2 {
    private static final QueueManager qmIndex;
    
    static {
        // Runs once at class load, before main.
        qmIndex = QueueManager.getInstance("solr_index_song");
        qmIndex.init(8, 10000000);
        qmIndex.process();
    }
    
    public static void main(String[] args) {
        try { 
            IPRange range = new IPRange();
            range.addRange("192.168.100.1", "192.168.100.20");
            // A single-address range; the lookup below tests the next address up.
            range.addRange("203.0.113.20", "203.0.113.20");
            System.out.println(range.contains("203.0.113.21"));
        } catch (Exception ex) {}
        // Exits with status 0 even if the range check threw.
        System.exit(0);
    }
    
    static class IndexCommand implements QueueCommand {

        public IndexCommand() {
            
        }
            
        @Override
        public void execute() {
            try {
                Thread.sleep(10000);
            } catch (Exception ex) {
                System.out.println(LogUtil.stackTrace(ex));
            }
        }
    }
}
