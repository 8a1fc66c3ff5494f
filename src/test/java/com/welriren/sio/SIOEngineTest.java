/*
 * Checks that the engine stops context startup on a malformed pipe: one without a source and one
 * without any record handler, each failing with its own message.
 */
package com.welriren.sio;

import static org.assertj.core.api.Assertions.assertThat;

import com.welriren.sio.core.SIOEngine;
import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.annotation.StreamPipe;
import com.welriren.sio.core.pipe.AbstractPipeProcessor;
import com.welriren.sio.core.sin.SInBuilder;
import com.welriren.sio.core.sout.SOutBuilder;
import com.welriren.sio.metrics.SIOMetrics;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SIOEngineTest {

  @StreamPipe("noIn")
  static class NoIn extends AbstractPipeProcessor {
  }

  /**
   * A Memory source but no handler: unlike TestPipes' CopyPipe, this class does not implement
   * RecordHandler itself.
   */
  @StreamPipe("noHandler")
  @StreamIn(name = "q", type = StreamIn.SInType.Memory)
  static class NoHandler extends AbstractPipeProcessor {
  }

  /**
   * Only the engine, builders and metrics; each case adds one bad pipe, and since
   * withUserConfiguration returns a new runner, the two cases do not mix.
   */
  private final ApplicationContextRunner runner = new ApplicationContextRunner()
      .withUserConfiguration(SIOEngine.class, SInBuilder.class, SOutBuilder.class, SIOMetrics.class);

  @Test
  void startupStopsOnABadDeclaration() {
    runner.withUserConfiguration(NoIn.class).run(context -> assertThat(context).getFailure()
        .hasMessageContaining("Flow must define the corresponding RTSource"));
    runner.withUserConfiguration(NoHandler.class).run(context -> assertThat(context).getFailure()
        .hasMessageContaining("flow must have at least one record handler"));
  }
}
