package com.mirovo;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  @Test public void t() { Context c = RuntimeEnvironment.getApplication(); assertEquals("MiroVo", c.getString(c.getResources().getIdentifier("app_name","string","com.mirovo.ui"))); }
}
