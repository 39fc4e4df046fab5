#!/usr/bin/env bash
# Build steps Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AppCompat AARs (classes onto the class path, res for aapt), makes R.java and the
# resource package with Debian's aapt, builds the native stand-in libtouch.so with gcc, and writes
# the test_config.properties through which Robolectric finds manifest, resources and assets.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aars=$target/aars
mkdir -p "$target/aarx" "$target/classes" "$target/generated-sources/r" "$target/native" \
	"$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
	name=$(basename "$aar" .aar)
	mkdir -p "$target/aarx/$name"
	(cd "$target/aarx/$name" && jar xf "$aar")
	if [ -f "$target/aarx/$name/classes.jar" ]; then
		(cd "$target/classes" && jar xf "$target/aarx/$name/classes.jar")
	fi
done
rm -rf "$target/classes/META-INF"
res=(-S "$base/src/main/res")
for name in appcompat-v7 support-compat coordinatorlayout; do
	res+=(-S "$target/aarx/$name/res")
done
aapt package -f -m --auto-add-overlay \
	--extra-packages android.support.v7.appcompat:android.support.compat \
	-J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	-A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-F "$target/resources.ap_"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$target/native/libtouch.so" "$base/stubs/native/touch.c"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.jaltaro.usbjoygold
PROPS
