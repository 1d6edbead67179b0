/*
 * Stand-in for the phone's native webcam enumeration library (webcamenum): lists the names of
 * the video4linux devices from sysfs, one a line. WEBCAMENUM_SYSFS names another folder to list.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *env, jobject self, jbyteArray output) {
    const char *root = getenv("WEBCAMENUM_SYSFS");
    if (root == NULL) root = "/sys/class/video4linux";
    int room = (*env)->GetArrayLength(env, output);
    char *text = calloc(room + 1, 1);
    int used = 0;
    DIR *dir = opendir(root);
    struct dirent *entry;
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] == '.') continue;
        char path[4096], name[256] = "";
        snprintf(path, sizeof path, "%s/%s/name", root, entry->d_name);
        FILE *f = fopen(path, "r");
        if (f == NULL) continue;
        if (fgets(name, sizeof name, f) != NULL) {
            name[strcspn(name, "\r\n")] = 0;
            used += snprintf(text + used, room + 1 - used, "%s\n", name);
            if (used > room) used = room;
        }
        fclose(f);
    }
    if (dir != NULL) closedir(dir);
    (*env)->SetByteArrayRegion(env, output, 0, used, (jbyte *) text);
    free(text);
    return used;
}
