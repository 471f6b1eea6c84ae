#!/usr/bin/env bash
# Builds the mod with its stand-ins and starts the example host (stubs/.../StandInHost): each line
# of standard input is a command typed by the joined player; `stop` or the end of input ends it.
# Arguments are JVM options, e.g. ./run.sh -Dfabric-api.datagen=true for the data generator run.
set -e
cd "$(dirname "$0")"
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
mvn -B -q process-classes dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p target/run && cd target/run
exec "$JAVA_HOME/bin/java" -javaagent:../gateway_of_doom-1.0.0-agent.jar -cp "../classes:$(cat ../classpath.txt)" "$@" net.fabricmc.loader.impl.StandInHost
