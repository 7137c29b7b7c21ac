/*
 * Small driver: the static block sets up a named queue manager and calls its process method when
 * the class loads, and main prints an HTML-decoded sample text. The nested IndexCommand only
 * sleeps, giving a slow QueueCommand. main then ends the JVM with System.exit, which stops
 * whatever the queue is running at that point.
 */
package com.test;

import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.queue.QueueCommand;
import com.cyrarex.framework.queue.QueueManager;
import com.cyrarex.framework.util.StringUtils;

public class test {

    /**
     * Set once in the static initializer and shared by the whole class.
     */
    private static final QueueManager qmIndex;

    static {
        // getInstance returns one manager per name for the process, so any other code asking for
        // this name shares this queue.
        qmIndex = QueueManager.getInstance("solr_index_song");
        // Replaces the manager's queue with a new QueueImpl of 8 workers and maximum length
        // 10,000,000; it must come before process, which calls into that queue and would hit a
        // null reference otherwise.
        qmIndex.init(8, 10000000);
        // Runs at class load, before main's first line.
        qmIndex.process();
    }

    public static void main(String[] args) {
        try {
            // Sample text written with Unicode escapes and numeric HTML character references,
            // which is the input htmlDecode is given.
            String str = "Bu\u1ed5i s\u1edbm tinh m\u01a1 \u00eam \u0111\u1ec1m, em b\u01b0\u1edbc ra v\u01b0\u1eddn&#60;br /&#62;&#60;br /&#62;Gi\u1ecdt n\u1eafng long lanh h\u00f2a ca ng\u00e0n mu\u00f4n s\u1eafc th\u1eafm&#60;br /&#62;&#60;br /&#62;Ch\u1edd ng\u01b0\u1eddi \u0111\u1ebfn \u0111\u00e2y, tim em ng\u1ea5t ng\u00e2y, \u0111\u1eafm say t\u00ecnh n\u00e0y.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Ng\u1ecdn gi\u00f3 b\u00ean em nh\u01b0 mu\u1ed1n n\u00f3i c\u00e2u chi.&#60;br /&#62;&#60;br /&#62;Ngo\u00e0i ban mai gi\u00f3 h\u00e1t c\u00e2u g\u00ec.&#60;br /&#62;&#60;br /&#62;Bu\u1ed5i s\u1edbm m\u00eanh mang sao em th\u1ea5y tr\u00f4ng mong&#60;br /&#62;&#60;br /&#62;M\u00e0n s\u01b0\u01a1ng \u0111\u00eam l\u1ea5p l\u00e1nh n\u1ee5 hoa.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Ng\u01b0\u1eddi \u0111\u1ebfn b\u00ean em bao khao kh\u00e1t \u0111am m\u00ea.&#60;br /&#62;&#60;br /&#62;T\u00ecnh y\u00eau ta nh\u01b0 \u00e1ng m\u00e2y h\u1ed3ng.&#60;br /&#62;&#60;br /&#62;C\u1ea7m tay v\u00e0 n\u00f3i v\u1edbi nhau ti\u1ebfng y\u00eau \u0111\u1ea7u&#60;br /&#62;&#60;br /&#62;C\u00f2n ch\u1edd chi h\u1ee1i anh!&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;[\u0110K]&#60;br /&#62;&#60;br /&#62;N\u00e0y ng\u01b0\u1eddi y\u00eau sao kh\u00f4ng v\u1ed9i mau t\u1edbi \u0111\u00e2y&#60;br /&#62;&#60;br /&#62;Bi\u1ebft ch\u0103ng khi t\u00ecnh y\u00eau l\u00ean ng\u00f4i&#60;br /&#62;&#60;br /&#62;V\u00e0 em m\u00e3i m\u00e3i mong ch\u1edd&#60;br /&#62;&#60;br /&#62;D\u00f9 c\u00f3 chia xa, ta v\u1eabn \u0111\u00eam ng\u00e0y ch\u1edd mong ng\u00f3ng tin nhau.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Bu\u1ed5i s\u1edbm tinh m\u01a1 \u00eam \u0111\u1ec1m, em b\u01b0\u1edbc ra v\u01b0\u1eddn&#60;br /&#62;&#60;br /&#62;Gi\u1ecdt n\u1eafng long lanh h\u00f2a ca ng\u00e0n mu\u00f4n s\u1eafc th\u1eafm&#60;br /&#62;&#60;br /&#62;Ch\u1edd ng\u01b0\u1eddi \u0111\u1ebfn \u0111\u00e2y, tim em ng\u1ea5t ng\u00e2y, \u0111\u1eafm say t\u00ecnh n\u00e0y.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Ng\u00e0y th\u00e1ng tr\u00f4i \u0111i nh\u01b0 mu\u00f4n \u00e1nh sao \u0111\u00eam.&#60;br /&#62;&#60;br /&#62;V\u1ee5t bay qua hoa tr\u1eafng b\u00ean th\u1ec1m.&#60;br /&#62;&#60;br /&#62;D\u00f9 xa v\u1eabn nh\u1edb \u0111\u1ebfn nhau d\u1ea5u y\u00eau&#60;br /&#62;&#60;br /&#62;T\u00ecnh n\u00e0y trao \u0111\u1ebfn anh.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;N\u00e0y ng\u01b0\u1eddi y\u00eau xin \u0111\u1eebng \u0111i nh\u00e9 anh&#60;br /&#62;&#60;br /&#62;C\u00f3 em \u0111\u00e2y d\u00e2ng t\u00ecnh y\u00eau \u0111\u1ebfn anh&#60;br /&#62;&#60;br /&#62;V\u00e0 em m\u00e3i m\u00e3i y\u00eau ng\u01b0\u1eddi&#60;br /&#62;&#60;br /&#62;D\u00f9 c\u00f3 phong ba ta v\u1eabn \u0111\u00eam ng\u00e0y ch\u1edd mong \u0111\u1ebfn mai sau.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Nh\u1eefng \u01b0\u1edbc m\u01a1 xanh \u00eam \u0111\u1ec1m em nh\u1edb th\u01b0\u01a1ng ng\u01b0\u1eddi&#60;br /&#62;&#60;br /&#62;Gi\u1ecdt n\u1eafng long lanh h\u00f2a ca ng\u00e0n mu\u00f4n s\u1eafc th\u1eafm&#60;br /&#62;&#60;br /&#62;Ch\u1edd ng\u01b0\u1eddi \u0111\u1ebfn \u0111\u00e2y, tim em ng\u1ea5t ng\u00e2y, \u0111\u1eafm say t\u00ecnh n\u00e0y.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;N\u00e0y ng\u01b0\u1eddi y\u00eau sao kh\u00f4ng v\u1ed9i mau t\u1edbi \u0111\u00e2y&#60;br /&#62;&#60;br /&#62;Bi\u1ebft ch\u0103ng khi t\u00ecnh y\u00eau l\u00ean ng\u00f4i&#60;br /&#62;&#60;br /&#62;V\u00e0 em m\u00e3i m\u00e3i mong ch\u1edd&#60;br /&#62;&#60;br /&#62;D\u00f9 c\u00f3 chia xa, ta v\u1eabn \u0111\u00eam ng\u00e0y ch\u1edd mong ng\u00f3ng tin nhau.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Bu\u1ed5i s\u1edbm tinh m\u01a1 \u00eam \u0111\u1ec1m, em b\u01b0\u1edbc ra v\u01b0\u1eddn&#60;br /&#62;&#60;br /&#62;Gi\u1ecdt n\u1eafng long lanh h\u00f2a ca ng\u00e0n mu\u00f4n s\u1eafc th\u1eafm&#60;br /&#62;&#60;br /&#62;Ch\u1edd ng\u01b0\u1eddi \u0111\u1ebfn \u0111\u00e2y, tim em ng\u1ea5t ng\u00e2y, \u0111\u1eafm say t\u00ecnh n\u00e0y.&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;&#60;br /&#62;Nh\u1eefng \u01b0\u1edbc m\u01a1 xanh \u00eam \u0111\u1ec1m em nh\u1edb th\u01b0\u01a1ng ng\u01b0\u1eddi&#60;br /&#62;&#60;br /&#62;Gi\u1ecdt n\u1eafng long lanh h\u00f2a ca ng\u00e0n mu\u00f4n s\u1eafc th\u1eafm&#60;br /&#62;&#60;br /&#62;Ch\u1edd ng\u01b0\u1eddi \u0111\u1ebfn \u0111\u00e2y, tim em ng\u1ea5t ng\u00e2y, \u0111\u1eafm say t\u00ecnh n\u00e0y.";
            System.out.println(StringUtils.htmlDecode(str));
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
        // Exits right away with status 0 instead of returning, so the queue's threads, if any, do
        // not keep the JVM alive.
        System.exit(0);
    }

    /**
     * Static nested, so it can be created without a test instance; its execute holds the running
     * thread for ten seconds.
     */
    static class IndexCommand implements QueueCommand {

        public IndexCommand() {
        }

        @Override
        public void execute() {
            try {
                // 10,000 milliseconds; an interrupt ends the sleep early and is caught below.
                Thread.sleep(10000);
            } catch (Exception ex) {
                // Prints the stack trace and returns normally, so an interrupted sleep is reported
                // here rather than thrown to the caller.
                System.out.println(LogUtil.stackTrace(ex));
            }

        }
    }
}
