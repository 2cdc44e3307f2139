#!/bin/bash
# Unpacks each AAR under target/aar, puts its classes in target/classes and links all resources
# with Debian's aapt into target/resources.ap_, then compiles the R classes.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r
res=()
pakete=()
for aar in aar/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt takes no <id name="x"/>
    find "$d/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -d ../src/main/res ] && res=(-S ../src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pakete[*]}")" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
