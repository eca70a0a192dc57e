#!/usr/bin/env bash
# Generates the stub server's self-signed TLS certificate for 127.0.0.1 (committed; run again only
# to change it). The server serves HTTPS with it (the Conviva SDK posts over HTTPS only), and a
# client in the same JVM (the example host, tests) trusts it through StubServer.tlsContext().
set -euo pipefail
cd "$(dirname "$0")"
rm -f stub.p12
keytool -genkeypair -keystore stub.p12 -storetype PKCS12 -storepass stub-tls -alias stub -keyalg EC \
  -groupname secp256r1 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 36500
