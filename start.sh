#!/bin/sh
# Starts the stand-in service (stubs/) and the app on Robolectric; type commands, one a line.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt >&2
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standin.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -Dstandin.keystore=target/standin.p12 \
    -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/start-classpath.txt)" \
    "$@" com.selsalix.global.Start
