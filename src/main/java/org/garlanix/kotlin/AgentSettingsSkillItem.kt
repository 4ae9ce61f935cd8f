/*
 * Draws the skill at a given index as an elevated card filling the width. The card shows the
 * skill's name and description and, below them, Edit and Remove buttons. Both buttons are enabled
 * only when editable is true.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AgentSettingsSkillItem(
    items: List<SkillInfo>,
    model: MaiViewModel,
    editable: Boolean,
    editingSkill: MutableState<SkillInfo?>,
    removeSkill: MutableState<SkillInfo?>,
    index: Int
) {
    // The index must be valid for items, since a bad index throws here.
    val skill = items[index]
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        skillCardContent(skill, model, editable, editingSkill, removeSkill)
    }
}

/**
 * Like the MCP card: Edit and Remove only store the skill, and whoever observes editingSkill or
 * removeSkill acts on it. There is no skill command to send from here.
 */
@Composable
private fun skillCardContent(
    skill: SkillInfo,
    model: MaiViewModel,
    editable: Boolean,
    editingSkill: MutableState<SkillInfo?>,
    removeSkill: MutableState<SkillInfo?>
) {
    ListItem(
        headlineContent = { Text(skill.name) },
        supportingContent = { Text(skill.description) }
    )
    Row(Modifier.padding(horizontal = 12.dp)) {
        // The button labels come from shared composable content, not from text built here.
        TextButton(onClick = { editingSkill.value = skill }, enabled = editable, content = ComposableSingletonsAgentSettingsKt.getEditSkillButton())
        TextButton(onClick = { removeSkill.value = skill }, enabled = editable, content = ComposableSingletonsAgentSettingsKt.getRemoveSkillButton())
    }
}
