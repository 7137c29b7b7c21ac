/*
 * The constructor does all the work. It subscribes to connection state, then, for each path the
 * KafkaClient lists, it subscribes to child changes and reports the current children once. Later
 * callbacks come from zkclient whenever the children or the session change.
 */
package com.cyrarex.framework.jobqueue.kafka;

import com.cyrarex.framework.common.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.log4j.Logger;
import org.apache.zookeeper.Watcher.Event.KeeperState;

/**
 * Connects to ZooKeeper and tells its KafkaClient about the children of each path the client
 * names: their data once at start, again on every change.
 */
public class ZKClient {

    /**
     * The callbacks the constructor makes on its client: getNodes names the paths to watch,
     * onCreate gets their first data, onChange new data, onDelete a removed path and onClose a
     * lost or expired session.
     */
    public interface Monitor {

        List<String> getNodes();

        void onCreate(Data zkdata);

        void onChange(Data zkdata);

        void onDelete();

        void onClose();
    }

    public static class Data {

        /** Each child's name to its data. */
        public Map<String, byte[]> childrenData = new HashMap<>();
    }

    static final Logger _logger = LogUtil.getLogger(ZKClient.class);
    final ZkClient zkClient;
    final KafkaClient client = new KafkaClient();

    public ZKClient(String hosts) {
        // Session and connection timeouts of 30000 ms; the pass-through serializer hands node data
        // back as raw bytes.
        zkClient = new ZkClient(hosts, 30000, 30000, new BytesPushThroughSerializer());
        zkClient.subscribeStateChanges(new IZkStateListener() {
            @Override
            public void handleStateChanged(KeeperState state) {
                // A new session or a reconnect calls nothing.
                if (state == KeeperState.Disconnected || state == KeeperState.Expired) {
                    client.onClose();
                }
            }

            @Override
            public void handleNewSession() {
            }
        });
        for (String path : client.getNodes()) {
            zkClient.subscribeChildChanges(path, new IZkChildListener() {
                @Override
                public void handleChildChange(String parentPath, List<String> children) {
                    // zkclient passes null children when the watched path itself is deleted.
                    if (children == null) {
                        client.onDelete();
                    } else {
                        client.onChange(readData(parentPath, children));
                    }
                }
            });
            // A missing path is reported as empty data, so onCreate still comes once for every
            // path.
            List<String> children = zkClient.exists(path) ? zkClient.getChildren(path) : new ArrayList<String>();
            client.onCreate(readData(path, children));
        }
    }

    Data readData(String path, List<String> children) {
        Data data = new Data();
        for (String child : children) {
            // With true, a child removed between listing and reading gives null and is left out
            // rather than throwing.
            byte[] bytes = zkClient.readData(path + "/" + child, true);
            if (bytes != null) {
                data.childrenData.put(child, bytes);
            }
        }
        _logger.info("zookeeper path " + path + " has children " + data.childrenData.keySet());
        return data;
    }

    public KafkaClient getClient() {
        return client;
    }
}
