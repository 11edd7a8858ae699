// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "org.bravibex")
@EntityScan("org.bravibex")
@EnableScheduling
public class TmHostApplication {

	public static void main(String[] args) {
		SpringApplication.run(TmHostApplication.class, args);
	}
}
