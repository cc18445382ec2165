/*
 * Checks how CJInit reads the union server's init answer: each getter's JSON key, how a malformed
 * plugin list is cut short, when a wrong type throws, and the fallbacks for missing sections. load
 * wraps the given text as the data field of a code-0 answer, so each test writes only the part
 * under data.
 */
package com.cytelix.game.channel.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CJInitTest {

    private static CJInit load(String data) throws Exception {
        CJInit init = new CJInit();
        init.load("{\"code\":0,\"data\":" + data + "}");
        return init;
    }

    @Test
    public void everyGetterReadsItsPath() throws Exception {
        // Every field carries a distinct value, so a getter reading the wrong key fails its
        // assertion.
        CJInit init = load("{\"package\":{\"description\":\"new\",\"versionCode\":7,\"url\":\"u\",\"versionName\":\"1.7\","
                + "\"size\":5000000000,\"forceUpdate\":1},\"notice\":\"hi\",\"loginWay\":0,\"userProtocalUrl\":\"p\","
                + "\"avoidIndulge\":1,\"forceAvoidIndulge\":0,"
                + "\"channelPlugins\":[{\"name\":\"pay\",\"version\":\"3\",\"url\":\"pu\",\"md5\":\"m\",\"size\":12}],"
                + "\"servicePP\":\"1\",\"servicePPName\":\"2\",\"servicePPUrl\":\"3\",\"gamePPGroup\":\"4\",\"gamePPGroupUrl\":\"5\","
                + "\"wPublicAccount\":\"6\",\"wPublicAccountName\":\"7\",\"weiboName\":\"8\",\"weiboUid\":\"9\",\"weiboUrl\":\"10\","
                + "\"stats\":{\"disableReyun\":false,\"disableToutiao\":false,\"disableGdt\":false,\"reyunAppkey\":\"rk\","
                + "\"toutiaoAppName\":\"tn\",\"toutiaoAppId\":\"ti\",\"toutiaoAppkey\":\"tk\",\"gdtUserActionSetId\":\"gu\","
                + "\"gdtAppSecretKey\":\"gs\",\"gdtAccessToken\":\"ga\",\"gdtAccountId\":\"gc\"}}");
        assertEquals("new", init.getTargetVersionInformation());
        assertEquals(7, init.getTargetVersionCode());
        assertEquals("u", init.getTargetVersionDownload());
        assertEquals("1.7", init.getTargetVersionName());
        // 5000000000 is beyond the int range, so the package size has to be read as a long.
        assertEquals(5000000000L, init.getTargetPackageSize());
        assertTrue(init.isForceUpdate());
        assertEquals("hi", init.getNotify());
        // loginWay 0 reads as true, and avoidIndulge 1 with forceAvoidIndulge 0 gives needRealName
        // true and forceRealName false.
        assertTrue(init.switchLogin());
        assertEquals("p", init.getUserProtocalUrl());
        assertTrue(init.needRealName());
        assertFalse(init.forceRealName());
        CJInit.Plugin plugin = init.getPlugins().get(0);
        assertEquals("pay 3 pu m 12", plugin.getName() + " " + plugin.getVersion() + " " + plugin.getUrl() + " "
                + plugin.getMd5() + " " + plugin.getSize());
        CJInit.Client c = init.getClient();
        // The ten client getters must read the ten account fields in the order their values 1 to
        // 10 were written.
        assertEquals("1 2 3 4 5 6 7 8 9 10", String.join(" ", c.getClientQQNumber(), c.getClientQQNumberName(),
                c.getClientQQIntentView(), c.getClientQQunNumber(), c.getClientQQunIntentView(), c.getWechatPublishNumber(),
                c.getWechatPublishName(), c.getSinaName(), c.getSinaUid(), c.getSinaIntentView()));
        CJInit.Analysis a = init.getAnalysis();
        assertFalse(a.isDisableReyun() || a.isDisableToutiao() || a.isDisableGdt());
        assertEquals("rk tn ti tk gu gs ga gc", String.join(" ", a.getReyunAppKey(), a.getToutiaoName(), a.getToutiaoAppId(),
                a.getToutiaoAppKey(), a.getGdtUserSetId(), a.getGdtAppSecretKey(), a.getGdtAccessToken(), a.getGdtAccountId()));
    }

    @Test
    public void malformedPluginGivesTheEntriesBeforeIt() throws Exception {
        // The second plugin gives version as a number; reading stops there, so the valid third
        // plugin is dropped as well.
        List<CJInit.Plugin> plugins = load("{\"channelPlugins\":[{\"name\":\"a\",\"version\":\"1\",\"size\":1},"
                + "{\"name\":\"b\",\"version\":2,\"size\":1},{\"name\":\"c\",\"version\":\"3\",\"size\":1}]}").getPlugins();
        assertEquals(1, plugins.size());
        assertEquals("a", plugins.get(0).getName());
    }

    @Test
    public void loginWayNotANumberThrows() throws Exception {
        CJInit init = load("{\"loginWay\":\"0\"}");
        // A string where loginWay expects a number throws ClassCastException instead of falling
        // back.
        assertThrows(ClassCastException.class, init::getLoginWay);
    }

    @Test
    public void missingSectionsGiveStatedFallbacks() throws Exception {
        CJInit init = load("{\"package\":{\"versionCode\":\"x\"}}");
        // Here versionCode "x" does fall back, to 1, unlike loginWay, and a missing size gives 1
        // rather than 0.
        assertEquals(1, init.getTargetVersionCode());
        assertEquals(1L, init.getTargetPackageSize());
        assertEquals("", init.getTargetVersionName());
        assertFalse(init.isForceUpdate());
        // A missing loginWay reads as false, the opposite of loginWay 0.
        assertFalse(init.switchLogin());
        assertTrue(init.getPlugins().isEmpty());
        assertEquals("", init.getClient().getSinaUid());
        // Without a stats section the disable flag reads true, while needRealName reads false.
        assertTrue(init.getAnalysis().isDisableGdt());
        assertFalse(init.needRealName());
    }
}
