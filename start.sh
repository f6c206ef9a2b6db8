#!/bin/sh
# Starts the app under Robolectric with the server stand-in; reads bridge calls from stdin (README).
cd "$(dirname "$0")" && mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2 || exit 1
t=$PWD/target/stub
j=$(readlink -f "$(command -v java)")
PATH=$PWD/stubs/bin:${j%/*} exec "$j" -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=$t/hosts -Djavax.net.ssl.trustStore=$t/trust.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -cp target/test-classes:target/classes:$(cat target/cp.txt) org.pelbevo.reycheck.Start "$@"
