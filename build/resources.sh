#!/bin/sh
# Compiles src/main/res and src/main/assets with Debian's aapt into target/resources.ap_.
# The given R.java stays the project's R: build/public_xml.py pins every resource that
# res/ defines to the id R.java holds, and defines each R.id, so aapt assigns the same ids.
set -e
FRAMEWORK_RES="${1:-/usr/share/android-framework-res/framework-res.apk}"
rm -rf target/res && mkdir -p target/res && cp -r src/main/res/. target/res/
python3 build/public_xml.py src/main/java/com/dalvolin/husubao/R.java target/res
mkdir -p src/main/assets
aapt package -f -M src/main/AndroidManifest.xml -S target/res -A src/main/assets \
  -I "$FRAMEWORK_RES" -F target/resources.ap_
