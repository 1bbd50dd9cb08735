#!/usr/bin/env python3
# Stand-in for the native library travelerca: writes travelerca.c, the JNI functions of
# dca.access.NativeAccess's native methods. Each one hands its arguments to the static method of
# the same name of the stand-in's Java side (package travelercastub) and returns its result.
# Usage (from the repository root): python3 stubs/travelerca/src/main/c/generate.py
import os
import re
import sys

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..', '..', '..', '..', '..'))
NATIVE = os.path.join(ROOT, '001_sync/src/main/java/com/pelrara/sync/dca/access/NativeAccess.java')
JAVA_SIDE = os.path.join(ROOT, 'stubs/travelerca/src/main/java/travelercastub')
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'travelerca.c')

# Java type -> (JNI C type, jvalue member, Call...MethodA kind)
PRIMITIVES = {'int': ('jint', 'i', 'Int', 'I'), 'boolean': ('jboolean', 'z', 'Boolean', 'Z'),
              'long': ('jlong', 'j', 'Long', 'J'), 'void': ('void', None, 'Void', 'V')}
CLASSES = {'String': 'java/lang/String', 'Object': 'java/lang/Object', 'StringBuilder': 'java/lang/StringBuilder',
           'Map': 'java/util/Map', 'Set': 'java/util/Set', 'List': 'java/util/List',
           'ByteArrayOutputStream': 'java/io/ByteArrayOutputStream'}


def split_params(text):
    """Splits a parameter list at the commas outside of <...>."""
    params, depth, cur = [], 0, ''
    for ch in text:
        depth += (ch == '<') - (ch == '>')
        if ch == ',' and depth == 0:
            params.append(cur)
            cur = ''
        else:
            cur += ch
    if cur.strip():
        params.append(cur)
    return [p.strip() for p in params]


def param_type(param):
    """The erased type of a parameter declaration ('final Map<String, String> x' -> 'Map')."""
    words = re.sub(r'<[^<>]*(<[^<>]*>[^<>]*)*>', '', param).replace('final ', '').split()
    return ''.join(words[:-1]).replace(' ', '')


def c_type(t):
    if t in PRIMITIVES:
        return PRIMITIVES[t][0]
    if t == 'String':
        return 'jstring'
    if t == 'byte[]':
        return 'jbyteArray'
    if t.endswith('[]'):
        return 'jobjectArray'
    return 'jobject'


def descriptor(t):
    if t in PRIMITIVES:
        return PRIMITIVES[t][3]
    if t.endswith('[]'):
        return '[' + descriptor(t[:-2])
    if t == 'byte':
        return 'B'
    if t not in CLASSES:
        sys.exit('generate.py: the Java side may only use JDK types the table knows, not ' + t)
    return 'L' + CLASSES[t] + ';'


def natives():
    src = open(NATIVE, encoding='utf-8').read()
    found = []
    for m in re.finditer(r'native\s+([\w\[\]<>]+)\s+(jni\w+)\s*\(([^)]*)\)\s*;', src):
        found.append((m.group(2), m.group(1), [param_type(p) for p in split_params(m.group(3))]))
    return found


def java_side():
    methods = {}
    for name in sorted(os.listdir(JAVA_SIDE)):
        if not name.endswith('.java'):
            continue
        src = open(os.path.join(JAVA_SIDE, name), encoding='utf-8').read()
        for m in re.finditer(r'public\s+static\s+([\w\[\]]+)\s+(jni\w+)\s*\(([^)]*)\)', src):
            methods[m.group(2)] = ('travelercastub/' + name[:-5], m.group(1), [param_type(p) for p in split_params(m.group(3))])
    return methods


def main():
    java = java_side()
    lines = ['/*',
             ' * Stand-in for the native library travelerca (libtravelerca.so) that',
             ' * com.pelrara.sync.dca.access.NativeAccess loads: every native method of NativeAccess hands its',
             ' * arguments to the static method of the same name of the stand-in\'s Java side (package',
             ' * travelercastub, found through the class loader of NativeAccess) and returns its result; an',
             ' * exception of the Java side goes on to NativeAccess\'s caller.',
             ' * Written by generate.py from the native declarations of NativeAccess.java; do not edit.',
             ' */',
             '#include <jni.h>',
             '']
    table = []
    funcs = []
    for index, (name, ret, params) in enumerate(natives()):
        if name not in java:
            sys.exit('generate.py: the Java side has no ' + name)
        cls, jret, jparams = java[name]
        if len(jparams) != len(params):
            sys.exit('generate.py: %s takes %d arguments in NativeAccess, %d on the Java side' % (name, len(params), len(jparams)))
        if (ret in PRIMITIVES) != (jret in PRIMITIVES) or (ret in PRIMITIVES and ret != jret):
            sys.exit('generate.py: %s returns %s in NativeAccess, %s on the Java side' % (name, ret, jret))
        sig = '(' + ''.join(descriptor(t) for t in jparams) + ')' + descriptor(jret)
        table.append('    { "%s", "%s", "%s" },' % (cls, name, sig))
        args = ''.join(', %s a%d' % (c_type(t), i) for i, t in enumerate(params))
        kind = PRIMITIVES[ret][2] if ret in PRIMITIVES else 'Object'
        body = ['    (void) self;']
        if params:
            body.append('    jvalue v[%d];' % len(params))
            for i, t in enumerate(params):
                body.append('    v[%d].%s = a%d;' % (i, PRIMITIVES[t][1] if t in PRIMITIVES else 'l', i))
        call = '(*env)->CallStatic%sMethodA(env, classes[%d], methods[%d], %s)' % (kind, index, index, 'v' if params else 'NULL')
        body.append('    ' + (call + ';' if 'Void' == kind else 'return ' + ('(%s) ' % c_type(ret) if kind == 'Object' else '') + call + ';'))
        funcs.append('JNIEXPORT %s JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_%s(JNIEnv *env, jobject self%s)\n{\n%s\n}\n'
                     % (c_type(ret), name.replace('_', '_1'), args, '\n'.join(body)))
    n = len(table)
    lines += ['#define COUNT %d' % n, '',
              'static const struct { const char *cls; const char *name; const char *sig; } TARGETS[COUNT] = {'] + table + ['};', '',
              'static jclass classes[COUNT];', 'static jmethodID methods[COUNT];', '',
              '/* Finds the Java side when NativeAccess loads the library (in its class loader). */',
              'JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)',
              '{',
              '    JNIEnv *env;',
              '    int i;',
              '    (void) reserved;',
              '    if (JNI_OK != (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8)) {',
              '        return JNI_ERR;',
              '    }',
              '    for (i = 0; i < COUNT; i++) {',
              '        jclass c = (*env)->FindClass(env, TARGETS[i].cls);',
              '        if (NULL == c) {',
              '            return JNI_ERR;',
              '        }',
              '        classes[i] = (jclass) (*env)->NewGlobalRef(env, c);',
              '        (*env)->DeleteLocalRef(env, c);',
              '        methods[i] = (*env)->GetStaticMethodID(env, classes[i], TARGETS[i].name, TARGETS[i].sig);',
              '        if (NULL == methods[i]) {',
              '            return JNI_ERR;',
              '        }',
              '    }',
              '    return JNI_VERSION_1_8;',
              '}', '',
              'JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved)',
              '{',
              '    JNIEnv *env;',
              '    int i;',
              '    (void) reserved;',
              '    if (JNI_OK == (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8)) {',
              '        for (i = 0; i < COUNT; i++) {',
              '            if (NULL != classes[i]) {',
              '                (*env)->DeleteGlobalRef(env, classes[i]);',
              '            }',
              '        }',
              '    }',
              '}', '']
    lines += funcs
    with open(OUT, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines))
    print('generate.py: %d functions written to %s' % (n, OUT))


main()
