/*
 * Uploads role and custom data through the activity and reads back the agent's answers from Unity
 * log lines containing callBack. An account set with InitAccountTransplantation is appended as
 * block, each data type reads only its own extra field, and a missing number drops the upload with
 * one parse-failure line.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Role and custom data the game uploads to the HeyiJoy analytics agent. */
public class RoleDataTest extends GameTest {

	/**
	 * Shared fields without roleLevelUpTime, so each test can add or omit it.
	 */
	private static final String ROLE = "\"roleID\":\"r9\",\"roleName\":\"Ann\",\"roleLevel\":\"12\",\"serverID\":3,"
			+ "\"serverName\":\"S3\",\"roleCreateTime\":\"1700000000\"";

	/** The records the agent answered with, as the activity logs them to Unity. */
	private static List<String> answers() {
		// Skips lines containing -- and keeps the text after callBack, without the closing
		// parenthesis.
		return logs("Unity").stream().filter(l -> l.contains("callBack") && !l.contains("--"))
				.map(l -> l.substring(l.indexOf("callBack") + 8, l.length() - 1)).toList();
	}

	@Test
	public void roleAndCustomDataReachTheAgentWithTheTransplantedAccount() {
		game.InitAccountTransplantation("{\"uid\":\"u1\"}");
		game.UploadRoleData("{\"dataType\":4," + ROLE + ",\"roleLevelUpTime\":\"1700000100\",\"orderID\":\"o-1\"}");
		game.UploadCustomData("7", "opened shop");
		idle();
		// Type 4 reads roleLevelUpTime but not orderID, so orderId is null although o-1 was sent.
		assertEquals(List.of("dataType=4;roleID=r9;roleName=Ann;roleLevel=12;serverID=3;serverName=S3;"
				+ "roleCreateTime=1700000000;roleLevelUpTime=1700000100;orderId=null;block={\"uid\":\"u1\"}",
				"custom=7;description=opened shop;block={\"uid\":\"u1\"}"), answers());
	}

	@Test
	public void eachTypeReadsOnlyItsOwnExtraField() {
		game.UploadRoleData("{\"dataType\":6," + ROLE + ",\"roleLevelUpTime\":\"1700000100\",\"orderID\":\"o-1\"}");
		game.UploadRoleData("{\"dataType\":2," + ROLE + ",\"roleLevelUpTime\":\"x\",\"orderID\":\"o-1\"}");
		idle();
		List<String> answers = answers();
		assertEquals(2, answers.size());
		// Type 6 reads orderID but leaves roleLevelUpTime at 0; type 2 reads neither, so the
		// non-numeric x does no harm.
		assertTrue(answers.get(0), answers.get(0).contains(";roleLevelUpTime=0;orderId=o-1"));
		assertTrue(answers.get(1), answers.get(1).contains(";roleLevelUpTime=0;orderId=null"));
	}

	@Test
	public void aMissingNumberDropsTheUpload() {
		// Type 4 without roleLevelUpTime fails parsing: no answer, one failure line.
		game.UploadRoleData("{\"dataType\":4," + ROLE + "}");
		idle();
		assertTrue(answers().isEmpty());
		assertEquals(1, logs("Unity").stream().filter(l -> l.endsWith("msg=解析统计数据失败)")).count());
	}
}
