// Waits until Cassandra answers on Thrift (127.0.0.1:9160) and makes sure keyspace sdnctl_db exists.
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;

public class EnsureKeyspace {
    public static void main(String[] args) throws Exception {
        int waitSeconds = Integer.parseInt(args[0]);
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        while (true) {
            TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", 9160));
            try {
                transport.open();
                Cassandra.Client client = new Cassandra.Client(new TBinaryProtocol(transport));
                String cql = "CREATE KEYSPACE IF NOT EXISTS sdnctl_db WITH replication = "
                        + "{'class': 'SimpleStrategy', 'replication_factor': 1}";
                client.execute_cql3_query(ByteBuffer.wrap(cql.getBytes(StandardCharsets.UTF_8)),
                        Compression.NONE, ConsistencyLevel.ONE);
                System.out.println("Cassandra answers; keyspace sdnctl_db is there.");
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(1000);
            } finally {
                transport.close();
            }
        }
    }
}
