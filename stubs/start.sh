#!/usr/bin/env bash
# Runs the built plug-in in ./server on the stand-in server; the first config.yml points at its port.
set -e
cd "$(dirname "$0")/.."
port=${PORT:-8765}
mkdir -p server/plugins/SylaDex
cp target/syladex-1.0.0.jar server/plugins
[ -f server/plugins/SylaDex/config.yml ] || sed "s#https://proxycheck.io#http://127.0.0.1:$port#; s#webhook-url: \"\"#webhook-url: http://127.0.0.1:$port/webhook#" \
  src/main/resources/config.yml >server/plugins/SylaDex/config.yml
mvn -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
cd server
exec java -cp "../stubs/target/classes:$(cat ../stubs/target/classpath.txt)" com.syladex.stubs.StandInServer $port ../stubs/proxies.txt
