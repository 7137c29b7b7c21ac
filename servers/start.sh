#!/usr/bin/env bash
# Starts the servers the project uses, all on 127.0.0.1: ZooKeeper (2181) and a Kafka 0.8.2.2
# broker (9092) from the jars Maven Central serves, and gearmand (4730) from Debian's
# gearman-job-server. Their logs go to target/servers/.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target/servers
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/servers/classpath
CP=$(cat target/servers/classpath)

wait_port() {
  for _ in $(seq 60); do
    (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "nothing listens on 127.0.0.1:$1" >&2
  return 1
}

nohup java -Dlog4j.configuration=file:src/main/resources/log4j.properties -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain servers/zookeeper.properties \
  > target/servers/zookeeper.log 2>&1 &
wait_port 2181
nohup java -Dlog4j.configuration=file:src/main/resources/log4j.properties -cp "$CP" kafka.Kafka servers/kafka.properties > target/servers/kafka.log 2>&1 &
wait_port 9092
gearmand --daemon --listen=127.0.0.1 --port=4730 --log-file="$PWD/target/servers/gearmand.log" \
  --pid-file="$PWD/target/servers/gearmand.pid"
wait_port 4730
