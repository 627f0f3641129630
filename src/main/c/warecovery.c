/* Free-space scan behind WhatsAppRecoverySummary.recoverWAFromFile: hands every stretch of an
 * SQLite file that may still hold deleted records (freelist leaf pages, freeblocks and the
 * unallocated gap of b-tree pages) to lostWAMessageCB(byte[]). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned u16(const unsigned char *p) { return (p[0] << 8) | p[1]; }
static unsigned long u32(const unsigned char *p) { return ((unsigned long)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }

/* Calls back with bytes [from, to) of the page unless they are all zero; 0 once Java threw. */
static int report(JNIEnv *env, jobject self, jmethodID cb, const unsigned char *page, unsigned from, unsigned to)
{
	unsigned i;
	jbyteArray arr;
	if (to <= from)
		return 1;
	for (i = from; i < to && page[i] == 0; i++)
		;
	if (i == to)
		return 1;
	arr = (*env)->NewByteArray(env, (jsize)(to - from));
	if (arr == NULL)
		return 0;
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)(to - from), (const jbyte *)(page + from));
	(*env)->CallVoidMethod(env, self, cb, arr);
	(*env)->DeleteLocalRef(env, arr);
	return !(*env)->ExceptionCheck(env);
}

static int readPage(FILE *f, unsigned char *buf, unsigned long pageSize, unsigned long n)
{
	return fseek(f, (long)((n - 1) * pageSize), SEEK_SET) == 0 && fread(buf, 1, pageSize, f) == pageSize;
}

JNIEXPORT void JNICALL Java_WhatsAppRecoverySummary_recoverWAFromFile(JNIEnv *env, jobject self, jstring path)
{
	const char *cpath;
	FILE *f;
	unsigned char hdr[100], *page = NULL, *isLeaf = NULL;
	unsigned long pageSize, usable, nPages, n, trunk, steps;
	long size;
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "lostWAMessageCB", "([B)V");
	if (cb == NULL || path == NULL)
		return;
	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (cpath == NULL)
		return;
	f = fopen(cpath, "rb");
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (f == NULL)
		return;
	if (fread(hdr, 1, 100, f) != 100 || memcmp(hdr, "SQLite format 3", 16) != 0)
		goto done;
	pageSize = u16(hdr + 16);
	if (pageSize == 1)
		pageSize = 65536;
	if (pageSize < 512 || (pageSize & (pageSize - 1)) != 0 || hdr[20] >= pageSize - 480)
		goto done;
	usable = pageSize - hdr[20];
	if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 0)
		goto done;
	nPages = (unsigned long)size / pageSize;
	page = malloc(pageSize);
	isLeaf = calloc(nPages + 1, 1);
	if (page == NULL || isLeaf == NULL)
		goto done;

	/* freelist trunk chain: next trunk u32, leaf count u32, leaf page numbers */
	for (trunk = u32(hdr + 32), steps = 0; trunk >= 1 && trunk <= nPages && steps < nPages; steps++) {
		unsigned long count, i, leaf;
		if (!readPage(f, page, pageSize, trunk))
			break;
		count = u32(page + 4);
		for (i = 0; i < count && 8 + 4 * i + 4 <= usable; i++) {
			leaf = u32(page + 8 + 4 * i);
			if (leaf >= 1 && leaf <= nPages)
				isLeaf[leaf] = 1;
		}
		trunk = u32(page);
	}

	for (n = 1; n <= nPages; n++) {
		unsigned off = n == 1 ? 100 : 0, type, headerSize, ptrEnd, content, fb, prev;
		if (!readPage(f, page, pageSize, n))
			break;
		if (isLeaf[n]) {
			if (!report(env, self, cb, page, 0, usable))
				break;
			continue;
		}
		type = page[off];
		if (type != 2 && type != 5 && type != 10 && type != 13)
			continue;
		headerSize = (type == 2 || type == 5) ? 12 : 8;
		ptrEnd = off + headerSize + 2 * u16(page + off + 3);
		content = u16(page + off + 5);
		if (content == 0)
			content = 65536;
		if (content > usable)
			content = usable;
		if (ptrEnd < content && !report(env, self, cb, page, ptrEnd, content))
			break;
		/* freeblocks: next u16, size u16; offsets rise along the chain */
		for (fb = u16(page + off + 1), prev = 0; fb > prev && fb + 4 <= usable; prev = fb, fb = u16(page + fb)) {
			unsigned len = u16(page + fb + 2);
			if (len < 4 || fb + len > usable)
				break;
			if (!report(env, self, cb, page, fb, fb + len))
				goto done;
		}
	}
done:
	free(page);
	free(isLeaf);
	fclose(f);
}
