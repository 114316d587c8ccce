#!/usr/bin/env bash
# Starts the web replacement (as root: ports 80 and 443); $1, optional, names the staff-message file.
root=$(cd "$(dirname "$0")/.." && pwd)
exec java -Djavax.net.ssl.keyStore="$root/stubs/target/web.p12" -Djavax.net.ssl.keyStorePassword=changeit \
    -cp "$root/stubs/target/stubs.jar" stubs.WebReplacement "$@"
