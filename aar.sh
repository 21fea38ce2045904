#!/bin/bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/ into what kotlinc and Robolectric need:
# classes into target/classes; all res compiled by aapt into target/app.ap_; R classes for the app, for $1
# (extra packages, colon-separated) and for each library; Robolectric's test_config.properties.
set -euo pipefail
T=target; pkgs=$1; rm -rf $T/r $T/res; cp -r src/main/res $T/res; res=(-S $T/res)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt (v1) lacks the <id/> tag and res/navigation (nav graphs become xml resources: R.xml.*, @xml/*),
# refuses a format on android: attrs and forward @id/ references
for n in $T/res/navigation*; do [ -d $n ] && mkdir -p ${n/navigation/xml} && mv $n/* ${n/navigation/xml}/ && rmdir $n; done
find $T/res $T/aar -path '*/values*/*.xml' -exec sed -i -E -e 's#<id (name="[^"]*") */>#<item type="id" \1/>#g' \
  -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' -e 's#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g' {} +
find $T/res $T/aar -path '*/res/*/*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' -e 's#"@navigation/#"@xml/#g' {} +
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $T/r -F $T/app.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
