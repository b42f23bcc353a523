#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks the libraries that
# maven-dependency-plugin copied into target/aars (AARs' classes and jars onto the class path, the
# test AARs of target/test-aars onto the test class path), links the app's,
# Capacitor's and every AAR's resources with Debian's aapt into the resource apk that Robolectric
# loads, writes the library R classes, merges the assets and tells Robolectric where all that is.
# Run by pom.xml at generate-sources with Capacitor's src/main folder as its argument.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
unpack() { # aar, folder whose class path takes its classes
  local dir=$t/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id name=".."/> tag in values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for jar in "$t"/aars/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do unpack "$aar" "$t/test-classes"; done

cp -r "$capacitor/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$t/android-all-14.jar" -A "$t/assets" \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R stays src/main/java/com/cymeto/pos/R.java; res/values/public.xml keeps its ids.
rm "$t/generated-sources/r/com/cymeto/pos/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.cymeto.pos
PROPS
