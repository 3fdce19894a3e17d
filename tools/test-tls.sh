#!/usr/bin/env bash
# Makes the self-signed certificate of the music server stand-in (127.0.0.1, localhost) and the trust store
# that the test and start JVMs are given. Does nothing when they exist.
set -euo pipefail
dir=$1; keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
[ ! -f "$dir/truststore.p12" ] || exit 0
mkdir -p "$dir"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
"$keytool" -importcert -noprompt -alias server -file "$dir/server.cer" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
