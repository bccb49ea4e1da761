#!/bin/sh
# Tools the Maven build calls: aapt (resource compiler), framework-res.apk (aapt -I), unzip (AAR unpacking).
# Run once (as root) before `mvn -B test`; .ci/run calls it first.
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v aapt >/dev/null 2>&1 \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v unzip >/dev/null 2>&1; then
  apt-get update -q
  apt-get install -y -q aapt android-framework-res unzip
fi
