package com.quavenia.im.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.entity.JXContact;

import org.junit.Test;

public class CacheTest {

    @Test
    public void entriesExpireAndTheLimitDropsTheOldest() throws Exception {
        Cache<String, String> cache = CacheManager.createCache("test");
        cache.setExpireTime(50);
        cache.put("a", "1");
        assertEquals("1", cache.get("a"));
        Thread.sleep(80);
        assertNull(cache.get("a"));

        cache.setExpireTime(-1);
        cache.setLimit(2);
        cache.put(null, "0");
        cache.put("b", "2");
        cache.put("c", "3");
        assertFalse(cache.containsKey(null));
        assertEquals(2, cache.size());

        CacheManager.removeCache("test");
        assertTrue(cache.values().isEmpty());
        assertFalse(CacheManager.<String, String>getCache("test") == cache);
    }

    @Test
    public void sizesCountStringsAndEntities() throws Exception {
        assertEquals(0, CachedSizeUtil.sizeOf((String) null));
        assertEquals(4 + 2 * 3, CachedSizeUtil.sizeOf("abc"));
        JXContact contact = new JXContact("bob", "acme#chat_bob@im.test");
        contact.setNickname("Bob");
        assertEquals(CachedSizeUtil.sizeOf("acme#chat_bob@im.test") + CachedSizeUtil.sizeOf("bob")
                + CachedSizeUtil.sizeOf("Bob"), CachedSizeUtil.sizeOf(contact));
    }
}
