#!/bin/sh
# Builds the trust store certStack.zip that CertStackLoader reads from SecAuthenticator.jar.
# Usage: certstack.sh OUT.zip [CA_ID CLASS CERT...]   (certificates DER or PEM; no CA: an empty store)
# Layout: CA_ID/ca.properties ("class=CLASS") and CA_ID/certN.cer for each certificate.
set -e
out=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
tmp=$(mktemp -d)
if [ $# -ge 3 ]; then
  id=$2; mkdir "$tmp/$id"; echo "class=$3" > "$tmp/$id/ca.properties"; shift 3
  i=0; for c in "$@"; do cp "$c" "$tmp/$id/cert$i.cer"; i=$((i+1)); done
fi
rm -f "$out"; (cd "$tmp" && jar cfM "$out" .)
rm -rf "$tmp"
