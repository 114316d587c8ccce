#!/usr/bin/env bash
# Starts the server stand-in in folder $1 (made if missing) with target/OMC.jar in its plugins/; type lines to it.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1/plugins" && cp "$root/target/OMC.jar" "$1/plugins/"
exec java -Djdk.net.hosts.file="$root/stubs/hosts" -Djavax.net.ssl.trustStore="$root/stubs/target/web.p12" \
    -Djavax.net.ssl.trustStorePassword=changeit -cp "$root/stubs/target/stubs.jar" stubs.ServerStandIn "$1"
