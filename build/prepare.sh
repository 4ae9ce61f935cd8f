#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AARs onto the class paths, compile the resources with
# Debian's aapt (which also writes the libraries' R classes), write Robolectric's test config and build
# the native stand-ins. Arguments: the build folder and the JDK's home.
set -euo pipefail
B=$1; JDK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/classes" "$B/test-classes" "$B/aar" "$B/generated-sources/r" "$B/native"

# Each AAR's classes.jar and libs/*.jar go into the main or the test class folder.
unpack() {
  local kind=$1 out=$2
  for aar in "$B/aars/$kind"/*.aar; do
    local dir="$B/aar/$(basename "$aar" .aar)"
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    # aapt v1 knows neither <id name=…/> nor android:lStar (API 31).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    fi
    touch "$dir/.done"
  done
}
unpack main "$B/classes"
unpack test "$B/test-classes"

# Resources: the app's first, so they win; every main AAR's package gets its R class.
res=(-S "$ROOT/src/main/res"); packages=()
for aar in "$B/aars/main"/*.aar; do
  dir="$B/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version 34 \
  -M "$ROOT/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$ROOT/src/main/assets" -J "$B/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$B/resources.ap_"
# The first commit's own R.java stands; public.xml keeps its ids.
rm "$B/generated-sources/r/org/garlanix/kotlin/R.java"

mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=org.garlanix.kotlin
PROPS

# The native engine's libraries: an empty libSwiftJava and the JNI shim to the JVM engine stand-in.
gcc -shared -fPIC -o "$B/native/libSwiftJava.so" -x c /dev/null
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$B/native/libMaiKotlinBridge.so" "$ROOT/stubs/native/mai_bridge.c"
