#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their
# classes on the class paths (target/classes), compiles the app's res/ and assets/ with theirs into
# the resource APK that Robolectric loads, generates the libraries' R classes and tells Robolectric
# where all of it lies. The app's own R is the committed src/main/java/com/fenvotro/stungun/R.java;
# res/values/public.xml keeps its ids.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 reads no <id name="..."/> in values files.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/fenvotro/stungun/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenvotro.stungun
PROPS
