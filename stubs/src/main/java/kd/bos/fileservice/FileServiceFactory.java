/*
 * Stand-in for the host platform's file service: a file is read by its url from the temporary file
 * cache, or from the content that bd_attachment keeps for an attachment.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileServiceFactory getAttachmentFileService() {
        return new FileServiceFactory();
    }

    public InputStream getInputStream(String url) {
        byte[] temp = CacheFactory.getCommonCacheFactory().getTempFileCache().getFile(url);
        if (temp != null) {
            return new ByteArrayInputStream(temp);
        }
        DynamicObject file = QueryServiceHelper.queryOne("bd_attachment", "content",
                new QFilter[]{new QFilter("url", "=", url)});
        if (file == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        return new ByteArrayInputStream(file.getString("content").getBytes(StandardCharsets.UTF_8));
    }
}
