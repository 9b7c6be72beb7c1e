#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the classes of every AAR under $1 into the class folder $2.
# Given framework-res.apk as $3, it then runs Debian's aapt on the manifest and src/main/res, with
# the support libraries' own res/ folders, to write R.java and the resource apk Robolectric loads.
set -euo pipefail
aars=$1
classes=$2
framework=${3:-}
mkdir -p "$classes"
for aar in $(find "$aars" -name '*.aar' 2>/dev/null); do
  dir=${aar%.aar}
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes"
  fi
done
[ -n "$framework" ] || exit 0

res_of() {
  local aar
  aar=$(find "$aars" -name "$1-*.aar" | head -n 1)
  echo "${aar%.aar}/res"
}
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$(res_of support-compat)" -S "$(res_of support-media-compat)" -S "$(res_of coordinatorlayout)" \
  -I "$framework" \
  --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J target/generated-sources/aapt -F target/resources.ap_
