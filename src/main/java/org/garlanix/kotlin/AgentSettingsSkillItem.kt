package org.garlanix.kotlin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Draws one skill as a full-width card. The index must lie within items, or the items[index]
 * lookup throws.
 */
class AgentSettingsSkillItem(
    private val items: List<SkillInfo>,
    private val model: MaiViewModel,
    private val editable: Boolean,
    private val editingSkill: MutableState<SkillInfo?>,
    private val removeSkill: MutableState<SkillInfo?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val skill = items[index]
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            skillCardContent(skill, model, editable, editingSkill, removeSkill)
        }
    }
}
