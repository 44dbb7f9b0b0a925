package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus

@Composable
fun AlgScreen(inp: AlgInputs, onOp: (AlgOp) -> Unit) {
  val prefs = inp.prefs
  // The selection lives only in remembered state, not in inp, so it is lost when AlgScreen leaves
  // the composition.
  var selected by remember { mutableStateOf("") }

  // A case without a stored preference is new and uses its first algorithm.
  fun status(c: AlgCase): AlgStatus = prefs[c.id]?.first ?: AlgStatus.NEW
  // A case with no stored preference and an empty algs list makes first() throw, so every case
  // needs at least one algorithm.
  fun alg(c: AlgCase): String = prefs[c.id]?.second ?: c.algs.first()

  // One tile per case: the selected case is outlined, a click selects it, and the
  // label is coloured by how well the case is known.
  fun algGroupContent(inGroup: List<AlgCase>): @Composable FlowRowScope.() -> Unit = {
    for (c in inGroup) {
      val st = status(c)
      // clickable comes before padding, so the 5dp padding is part of the click target.
      Column(
          modifier = Modifier.then(
              if (c.id == selected) Modifier.outline(
                      color = Rk.c.accent,
                      width = 2.dp,
                  )
              else Modifier.edge(Rk.c, caps = true),
          )
              .clickable(onClick = { selected = c.id })
              .padding(5.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        CasePlan(c, alg(c), 58.dp)
        Label(
            text = c.name,
            color = when (st) {
              // The when has no else, so a new AlgStatus value won't compile until it gets a
              // colour here.
              AlgStatus.KNOWN -> Rk.c.good
              AlgStatus.LEARNING -> Rk.c.gold
              AlgStatus.NEW -> Rk.c.inkDim
            },
            style = Rk.t.label,
        )
      }
    }
  }
}
