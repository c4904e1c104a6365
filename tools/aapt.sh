#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-main and target/aar-test: their classes go to
# target/classes and target/test-classes, and their resources are compiled with the app's by
# Debian's aapt into R (target/generated-sources/r) and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  out=target/classes
  [ $kind = test ] && out=target/test-classes
  mkdir -p $out
  for aar in target/aar-$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ $kind = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 can't read <id name="x"/> in values
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
    fi
    [ -f "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
conf=target/test-classes/com/android/tools
mkdir -p $conf
cat > $conf/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.galnolia.galnolia
END
