#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put every AAR into target/aars.
# Unpacks each AAR, puts its classes on the class path (the test libraries' on the test class
# path only), makes R with Debian's aapt from the app's and the AARs' resources, and tells
# Robolectric where the resource apk and the manifest are.
set -eu
cd "$(dirname "$0")"
target=target
resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -q "$aar" -d "$dir"
	case $(basename "$aar") in
		androidx.test*) classes=$target/test-classes ;;
		*)
			classes=$target/classes
			[ -d "$dir/res" ] && resources+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
			;;
	esac
	mkdir -p "$classes"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
	--extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
	"$PWD/$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
	> "$target/test-classes/com/android/tools/test_config.properties"
