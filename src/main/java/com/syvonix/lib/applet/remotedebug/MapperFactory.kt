/*
 * Each call returns a new JsonMapper, so callers that want one shared mapper must keep it.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.core.json.JsonMapper

/**
 *  @Description 远程调试-Json解析器
 **/
internal object MapperFactory : () -> JsonMapper {
    override fun invoke(): JsonMapper {
        return JsonMapper()
    }
}
