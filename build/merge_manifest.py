#!/usr/bin/env python3
"""Merges the libraries' manifests into the app's, as Android's manifest merger does.

Usage: merge_manifest.py APP_MANIFEST OUT LIBRARY_MANIFEST...
Permissions and application components of each library are added once, by name; a component
named twice gets the meta-data of both. ${applicationId} becomes the app's package and tools:
attributes are dropped.
"""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])

app_manifest, out, libraries = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_manifest).getroot()
package = root.get('package')
application = root.find('application')
seen = {(e.tag, e.get(A + 'name')): e for e in list(root) + list(application)}


def clean(element):
    for key in list(element.attrib):
        if key.startswith(T):
            del element.attrib[key]
        else:
            element.set(key, element.get(key).replace('${applicationId}', package))
    for child in element:
        clean(child)


for path in libraries:
    library = ET.parse(path).getroot()
    clean(library)
    entries = [(root, e) for e in library if e.tag in ('uses-permission', 'permission')]
    if library.find('application') is not None:
        entries += [(application, e) for e in library.find('application')]
    for parent, element in entries:
        key = (element.tag, element.get(A + 'name'))
        if key in seen:
            seen[key].extend(m for m in element if m.tag == 'meta-data')
        else:
            seen[key] = element
            parent.append(element)

ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
