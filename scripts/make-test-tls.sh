#!/usr/bin/env bash
# TLS material for the HTTPS stand-in of stubs/: a self-signed cert for the app's two server names
# in a JKS keystore (server side) and a JKS truststore holding that cert (client side, passed to
# the Robolectric JVM as -Djavax.net.ssl.trustStore). stubs/hosts maps the names to 127.0.0.1.
set -euo pipefail
dir=$1; pass=changeit
[ -f "$dir/truststore.jks" ] && [ -f "$dir/server.jks" ] && exit 0
rm -rf "$dir"; mkdir -p "$dir"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=feedback-api.example" -ext "SAN=dns:feedback-api.example,dns:upload.examplesoft.example" \
  -keystore "$dir/server.jks" -storetype JKS -storepass $pass -keypass $pass 2>/dev/null
keytool -exportcert -rfc -alias server -keystore "$dir/server.jks" -storepass $pass -file "$dir/server.pem" 2>/dev/null
keytool -importcert -noprompt -alias server -file "$dir/server.pem" \
  -keystore "$dir/truststore.jks" -storetype JKS -storepass $pass 2>/dev/null
