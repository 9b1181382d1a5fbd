// Stand-in for a DivKit storage callback type that com/yandex/div/storage/c_2.kt names (DivKit is not in this build).
package com.yandex.div.storage.a_2

interface a_3
